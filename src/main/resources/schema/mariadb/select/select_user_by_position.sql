-- 1 currency, 2 ranking position. Every currency row of the user at that position.
SELECT u.uuid, u.name, u.last_login, c.currency, c.balance, c.payment_enabled, c.ranking, c.ranking_balance
FROM miyukieconomy_user u
JOIN miyukieconomy_user_currency p ON p.user_id = u.uuid AND p.currency = ? AND p.ranking = ?
LEFT JOIN miyukieconomy_user_currency c ON c.user_id = u.uuid
ORDER BY u.uuid, c.currency;
