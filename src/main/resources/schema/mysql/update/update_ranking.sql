-- 1 and 2 currency. Position 1 is the highest balance; ties go by user id. The ranking balance
-- is the balance at this pass.
UPDATE miyukieconomy_user_currency c
JOIN (SELECT user_id, ROW_NUMBER() OVER (ORDER BY balance DESC, user_id) AS new_ranking
      FROM miyukieconomy_user_currency WHERE currency = ?) r ON r.user_id = c.user_id
SET c.ranking = r.new_ranking, c.ranking_balance = c.balance
WHERE c.currency = ?;
