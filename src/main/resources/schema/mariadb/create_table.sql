-- Runs on every start: every statement must be safe to run again.
CREATE TABLE IF NOT EXISTS miyukieconomy_user (
    uuid VARCHAR(36) NOT NULL,
    name VARCHAR(64) NULL,
    last_login DATETIME NOT NULL,
    PRIMARY KEY (uuid),
    INDEX miyukieconomy_user_name (name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS miyukieconomy_user_currency (
    user_id VARCHAR(36) NOT NULL,
    currency VARCHAR(64) NOT NULL,
    balance DECIMAL(65, 2) NOT NULL DEFAULT 0,
    payment_enabled BOOLEAN NOT NULL DEFAULT TRUE,
    ranking BIGINT NOT NULL DEFAULT -1,
    ranking_balance DECIMAL(65, 2) NOT NULL DEFAULT 0,
    PRIMARY KEY (user_id, currency),
    INDEX miyukieconomy_user_currency_ranking (currency, ranking)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS miyukieconomy_transaction (
    id BIGINT NOT NULL AUTO_INCREMENT,
    executor VARCHAR(36) NULL,
    target VARCHAR(36) NULL,
    server VARCHAR(64) NULL,
    type VARCHAR(32) NOT NULL,
    time DATETIME NOT NULL,
    currency VARCHAR(64) NOT NULL,
    amount DECIMAL(65, 2) NOT NULL,
    balance_before DECIMAL(65, 2) NOT NULL,
    balance_after DECIMAL(65, 2) NOT NULL,
    reason VARCHAR(1024) NULL,
    PRIMARY KEY (id),
    INDEX miyukieconomy_transaction_target (target, currency, time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS miyukieconomy_podium (
    server VARCHAR(64) NOT NULL,
    currency VARCHAR(64) NOT NULL,
    position BIGINT NOT NULL,
    world VARCHAR(36) NOT NULL,
    x DOUBLE NOT NULL,
    y DOUBLE NOT NULL,
    z DOUBLE NOT NULL,
    yaw FLOAT NOT NULL,
    pitch FLOAT NOT NULL,
    PRIMARY KEY (server, currency, position)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
