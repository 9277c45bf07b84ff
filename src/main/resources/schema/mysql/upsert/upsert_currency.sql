-- 1 user, 2 currency, 3 ranking, 4 ranking balance, 5 payment enabled, 6 balance.
-- An existing row keeps its ranking columns: only update_ranking writes them, so a user saved
-- with a position loaded before the last ranking pass does not undo that pass.
INSERT INTO miyukieconomy_user_currency (user_id, currency, ranking, ranking_balance, payment_enabled, balance)
VALUES (?, ?, ?, ?, ?, ?)
ON DUPLICATE KEY UPDATE payment_enabled = VALUES(payment_enabled), balance = VALUES(balance);
