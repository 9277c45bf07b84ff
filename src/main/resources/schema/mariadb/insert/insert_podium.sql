-- 1 currency, 2 position, 3 server, 4 world, 5 x, 6 y, 7 z, 8 yaw, 9 pitch.
INSERT INTO miyukieconomy_podium (currency, position, server, world, x, y, z, yaw, pitch)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
ON DUPLICATE KEY UPDATE world = VALUES(world), x = VALUES(x), y = VALUES(y), z = VALUES(z), yaw = VALUES(yaw), pitch = VALUES(pitch);
