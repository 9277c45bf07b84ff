-- 1 server, 2 currency.
SELECT server, currency, position, world, x, y, z, yaw, pitch
FROM miyukieconomy_podium
WHERE server = ? AND currency = ?
ORDER BY position;
