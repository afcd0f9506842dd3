-- WeMa's database, its user (as WeMa.config names them) and its tables. Run once as MariaDB's root:
--   mariadb -uroot < src/main/sql/wema.sql
CREATE DATABASE IF NOT EXISTS wema DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'admin'@'%' IDENTIFIED BY 'YOUR_DB_PASSWORD';
GRANT ALL PRIVILEGES ON wema.* TO 'admin'@'%';
USE wema;

CREATE TABLE IF NOT EXISTS Users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(64),
    password VARCHAR(64),
    name VARCHAR(64),
    status INT DEFAULT 1,
    imageURL VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS Lookfors (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userId INT,
    selfDescription TEXT,
    objDescription TEXT,
    selfFinalScore DOUBLE,
    objFinalScore DOUBLE
);

CREATE TABLE IF NOT EXISTS Attrs (
    id INT AUTO_INCREMENT PRIMARY KEY,
    lookforId INT,
    attribute VARCHAR(64),
    selfValue DOUBLE,
    objValue DOUBLE
);

CREATE TABLE IF NOT EXISTS AttrKeywords (
    id INT AUTO_INCREMENT PRIMARY KEY,
    attrKeyword VARCHAR(64)
);

-- The keywords that users rate (WeMa.config: keywordsNumber 8), when there are none yet.
INSERT INTO AttrKeywords (attrKeyword)
SELECT k FROM (SELECT '外貌' AS k UNION ALL SELECT '身高' UNION ALL SELECT '学历' UNION ALL SELECT '收入'
    UNION ALL SELECT '性格' UNION ALL SELECT '家庭' UNION ALL SELECT '健康' UNION ALL SELECT '爱好') AS keywords
WHERE NOT EXISTS (SELECT * FROM AttrKeywords);
