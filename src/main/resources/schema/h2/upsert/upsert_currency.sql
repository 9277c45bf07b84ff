-- 1 user, 2 currency, 3 ranking, 4 ranking balance, 5 payment enabled, 6 balance.
-- An existing row keeps its ranking columns: only update_ranking writes them, so a user saved
-- with a position loaded before the last ranking pass does not undo that pass.
MERGE INTO miyukieconomy_user_currency c
USING (VALUES (CAST(? AS VARCHAR(36)), CAST(? AS VARCHAR(64)), CAST(? AS BIGINT), CAST(? AS DECIMAL(65, 2)),
               CAST(? AS BOOLEAN), CAST(? AS DECIMAL(65, 2))))
      AS v (user_id, currency, ranking, ranking_balance, payment_enabled, balance)
ON c.user_id = v.user_id AND c.currency = v.currency
WHEN MATCHED THEN UPDATE SET payment_enabled = v.payment_enabled, balance = v.balance
WHEN NOT MATCHED THEN INSERT (user_id, currency, ranking, ranking_balance, payment_enabled, balance)
VALUES (v.user_id, v.currency, v.ranking, v.ranking_balance, v.payment_enabled, v.balance);
