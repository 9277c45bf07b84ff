-- 1 currency.
SELECT SUM(balance) AS sum FROM miyukieconomy_user_currency WHERE currency = ?;
