package app.res.attrs;

/**
 * A record of table Lookfors: the result type that is handed to QueryTask.
 */
public class LookforRecord {
}
