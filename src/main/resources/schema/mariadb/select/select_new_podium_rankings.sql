-- 1 currency. Runs before update_ranking is applied: old_ranking is the stored position,
-- new_ranking the one the update will write. Reports the users who will hold, or held, one of
-- the {podium_positions}.
SELECT u.name, r.user_id, r.old_ranking, r.new_ranking, r.balance
FROM (SELECT user_id, ranking AS old_ranking, balance,
             ROW_NUMBER() OVER (ORDER BY balance DESC, user_id) AS new_ranking
      FROM miyukieconomy_user_currency WHERE currency = ?) r
JOIN miyukieconomy_user u ON u.uuid = r.user_id
WHERE r.new_ranking IN ({podium_positions}) OR r.old_ranking IN ({podium_positions})
ORDER BY r.new_ranking;
