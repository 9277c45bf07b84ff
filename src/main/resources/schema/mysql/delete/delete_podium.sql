-- 1 server, 2 currency, 3 position.
DELETE FROM miyukieconomy_podium WHERE server = ? AND currency = ? AND position = ?;
