-- 1 uuid, 2 name (may be null), 3 last login.
MERGE INTO miyukieconomy_user (uuid, name, last_login) KEY (uuid) VALUES (?, ?, ?);
