-- 1 executor, 2 target, 3 server, 4 type, 5 time, 6 currency, 7 amount, 8 balance before,
-- 9 balance after, 10 reason.
INSERT INTO miyukieconomy_transaction (executor, target, server, type, time, currency, amount, balance_before, balance_after, reason)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
