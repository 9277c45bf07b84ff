-- 1 uuid, 2 name (may be null), 3 last login.
INSERT INTO miyukieconomy_user (uuid, name, last_login) VALUES (?, ?, ?)
ON DUPLICATE KEY UPDATE name = VALUES(name), last_login = VALUES(last_login);
