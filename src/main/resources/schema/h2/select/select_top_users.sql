-- 1 currency, 2 row limit, 3 offset. One row per ranked user, by stored ranking position.
SELECT u.uuid, u.name, u.last_login, c.currency, c.balance, c.payment_enabled, c.ranking, c.ranking_balance
FROM miyukieconomy_user_currency c
JOIN miyukieconomy_user u ON u.uuid = c.user_id
WHERE c.currency = ? AND c.ranking > 0
ORDER BY c.ranking, c.user_id
LIMIT ? OFFSET ?;
