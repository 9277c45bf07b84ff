-- Every statement: 1 new currency, 2 old currency.
-- Users holding the old currency drop their row of the new one, then the old rows are renamed.
DELETE FROM miyukieconomy_user_currency n
WHERE n.currency = ? AND EXISTS (SELECT 1 FROM miyukieconomy_user_currency o WHERE o.user_id = n.user_id AND o.currency = ?);
UPDATE miyukieconomy_user_currency SET currency = ? WHERE currency = ?;
UPDATE miyukieconomy_transaction SET currency = ? WHERE currency = ?;
