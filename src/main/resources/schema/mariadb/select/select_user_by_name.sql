-- 1 lowercased name. Rows of one user stay together (ordered by uuid).
SELECT u.uuid, u.name, u.last_login, c.currency, c.balance, c.payment_enabled, c.ranking, c.ranking_balance
FROM miyukieconomy_user u
LEFT JOIN miyukieconomy_user_currency c ON c.user_id = u.uuid
WHERE LOWER(u.name) = ?
ORDER BY u.uuid, c.currency;
