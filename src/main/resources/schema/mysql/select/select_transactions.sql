-- 1 user (the account whose balance moved), 2 currency, 3 row limit, 4 offset; newest first.
-- {allowed_transactions} is replaced with the quoted type names.
SELECT t.executor, e.name AS executor_name, t.target, g.name AS target_name, t.server, t.type, t.time,
       t.currency, t.amount, t.balance_before, t.balance_after, t.reason
FROM miyukieconomy_transaction t
LEFT JOIN miyukieconomy_user e ON e.uuid = t.executor
LEFT JOIN miyukieconomy_user g ON g.uuid = t.target
WHERE t.target = ? AND t.currency = ? AND t.type IN ({allowed_transactions})
ORDER BY t.time DESC, t.id DESC
LIMIT ? OFFSET ?;
