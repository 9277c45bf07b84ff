-- 1 uuid. One row per currency of the user (one row with null currency when it has none).
SELECT u.uuid, u.name, u.last_login, c.currency, c.balance, c.payment_enabled, c.ranking, c.ranking_balance
FROM miyukieconomy_user u
LEFT JOIN miyukieconomy_user_currency c ON c.user_id = u.uuid
WHERE u.uuid = ?;
