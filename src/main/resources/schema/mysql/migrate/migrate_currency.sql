-- Every statement: 1 new currency, 2 old currency.
-- Users holding the old currency drop their row of the new one, then the old rows are renamed.
DELETE n FROM miyukieconomy_user_currency n
JOIN miyukieconomy_user_currency o ON o.user_id = n.user_id AND n.currency = ? AND o.currency = ?;
UPDATE miyukieconomy_user_currency SET currency = ? WHERE currency = ?;
UPDATE miyukieconomy_transaction SET currency = ? WHERE currency = ?;
