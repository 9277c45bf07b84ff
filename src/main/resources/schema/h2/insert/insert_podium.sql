-- 1 currency, 2 position, 3 server, 4 world, 5 x, 6 y, 7 z, 8 yaw, 9 pitch.
MERGE INTO miyukieconomy_podium (currency, position, server, world, x, y, z, yaw, pitch)
KEY (server, currency, position) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);
