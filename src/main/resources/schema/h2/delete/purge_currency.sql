-- Every statement: 1 currency. Balances and history go; podium placements stay.
DELETE FROM miyukieconomy_user_currency WHERE currency = ?;
DELETE FROM miyukieconomy_transaction WHERE currency = ?;
