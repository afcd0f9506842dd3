/*
 * A SimpleAdapter that builds each row view once and then returns that same view for its position,
 * never reusing a recycled one.
 */
package app.res.attrs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

//每个位置只建一个行视图，这样读到的评分就是用户在那一行上所选的。
public class RowListAdapter extends SimpleAdapter {
    private final View[] rows;

    public RowListAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // One slot per data item, so the list must not grow after construction.
        rows = new View[data.size()];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (rows[position] == null) {
            // Passing null as convertView makes SimpleAdapter inflate and bind a fresh view.
            rows[position] = super.getView(position, null, parent);
        }
        return rows[position];
    }
}
