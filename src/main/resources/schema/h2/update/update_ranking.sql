-- 1 and 2 currency. Position 1 is the highest balance; ties go by user id. The ranking balance
-- is the balance at this pass.
MERGE INTO miyukieconomy_user_currency c
USING (SELECT user_id, currency, balance, ROW_NUMBER() OVER (ORDER BY balance DESC, user_id) AS new_ranking
       FROM miyukieconomy_user_currency WHERE currency = ?) r
ON c.currency = ? AND c.user_id = r.user_id AND c.currency = r.currency
WHEN MATCHED THEN UPDATE SET ranking = r.new_ranking, ranking_balance = r.balance;
