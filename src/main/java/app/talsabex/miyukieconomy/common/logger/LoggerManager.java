/*
 * Writes one formatted line per transaction to the console, a log file, or both. Transactions come
 * from two sources: events raised on this server and transaction packets received from other
 * servers. setup must run first. It reads a message template per transaction type and the console
 * and file switches, archives earlier .log files into zips, opens the new file logger, and only
 * then subscribes to the event bus. Both handlers feed log, which drops types without a template
 * and fills in the placeholders from the transaction.
 */
package app.talsabex.miyukieconomy.common.logger;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.transaction.events.TransactionEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.json.GsonProvider;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The main logger manager class. This class performs the logging for each transaction.
 */
@Listener(references = References.Strong)
public class LoggerManager {

  /**
   * When true, each line is also written to the plugin logger at warning level.
   */
  private boolean console = false;
  /**
   * Assigned only when file logging is enabled. It shapes both the log file's name and the
   * timestamp on each line.
   */
  private DateTimeFormatter dateTimeFormatter;
  /**
   * Stays null when file logging is disabled or the file logger could not be created; a null value
   * turns off file output in log.
   */
  @Nullable
  private Logger fileLogger;

  @NotNull
  private final TalsabexEconomyPlugin plugin;
  @NotNull
  private final Configuration loggerSettings;

  /**
   * Holds one template per transaction type, filled by setup. A type without an entry is never
   * logged.
   */
  @NotNull
  private final Map<TransactionType, String> messages = Maps.newHashMap();

  public LoggerManager(@NotNull TalsabexEconomyPlugin plugin, @NotNull Configuration loggerSettings) {
    if (plugin == null) {
      throw new NullPointerException("plugin is marked non-null but is null");
    }
    if (loggerSettings == null) {
      throw new NullPointerException("loggerSettings is marked non-null but is null");
    }
    this.plugin = plugin;
    this.loggerSettings = loggerSettings;
  }

  /**
   * Setup logger manager. This method is called on enable.
   */
  public void setup() {
    final CommentedConfigurationNode loggerSettingsNode = this.loggerSettings.getRoot();
    this.console = loggerSettingsNode.node("console").getBoolean(false); // default: false

    // create message
    loggerSettingsNode.node("messages").childrenMap().forEach((key, value) -> {
      // An absent value gives the empty string, which is skipped below.
      final String message = value.getString("");

      // get transaction type
      final TransactionType type = Arrays.stream(TransactionType.values())
              .filter(transactionType -> transactionType.name()
                      .equalsIgnoreCase(key.toString().replace("-", "_"))) // -- to _
              .findFirst()
              .orElse(null);

      // Keys are matched case-insensitively after dashes become underscores, so pay-receive maps
      // to PAY_RECEIVE. Unknown keys and empty templates are ignored.
      if (type != null && !message.isEmpty()) {
        this.messages.put(type, message);
      }
    });

    // check file
    final CommentedConfigurationNode fileNode = loggerSettingsNode.node("file");
    // The formatter is set here, before createFileLogger, because the new file's name is built
    // from it.
    if (fileNode.node("enabled").getBoolean(false)) {
      // read date format
      this.dateTimeFormatter = DateTimeFormatter.ofPattern(fileNode.node("date-format").getString("MM/dd/yyyy HH:mm:ss"));

      // zip all files
      final Path logsPath = this.plugin.getDataFolder().resolve("logs");
      // Existing .log files are archived before the new file is created, so this call never zips
      // the file for the current session.
      zipAllFiles(logsPath);

      // If creation fails, file output stays off, but setup continues and still subscribes to the
      // bus.
      try {
        this.fileLogger = createFileLogger(logsPath);
      } catch (IOException exception) {
        exception.printStackTrace();

        this.plugin.getLogger().severe("Failed to create file logger.");
      }
    }

    // subscribe to the event bus
    EventBus.getBus().subscribe(this);
  }

  // listen for this server's events
  @Handler
  public void onTransactionReceive(TransactionEvent event) {
    log(event.getTransaction());
  }

  // listen for other servers event
  @Handler
  public void onPacketReceive(PacketDataReceivedEvent event) {
    // Other packet ids arrive through this same event. Only transaction packets, which
    // PacketManager sends for PAY_RECEIVE transactions, are logged.
    if (!event.getId().equals("transaction")) {
      return;
    }

    // The payload is the Gson JSON of a Transaction serialized by the sending server.
    final Transaction transaction = GsonProvider.getGson().fromJson(event.getSerializedData(), Transaction.class);
    log(transaction);
  }

  private void log(Transaction transaction) {
    // skip types without a configured message
    String message = this.messages.get(transaction.getType());
    if (message == null) {
      return;
    }

    final String server = transaction.getServer();
    final String currency = transaction.getCurrency();

    final String player = transaction.getExecutorName();
    final String target = transaction.getTargetName();
    final BigDecimal amount = transaction.getAmount();
    final BigDecimal oldBalance = transaction.getBalanceBefore();
    final BigDecimal newBalance = transaction.getBalanceAfter();
    final String reason = transaction.getReason() == null ? "N/A" : transaction.getReason();

    // The target and the three amounts must be non-null, or requireNonNull and toString throw
    // NullPointerException. A null executor is shown as CONSOLE and a null reason as N/A. Every
    // occurrence of each placeholder is replaced.
    message = message.replace("{server}", server)
            .replace("{currency}", currency)
            .replace("{player}", player == null ? "CONSOLE" : player)
            .replace("{target}", Objects.requireNonNull(target))
            .replace("{amount}", amount.toString())
            .replace("{old_balance}", oldBalance.toString())
            .replace("{new_balance}", newBalance.toString())
            .replace("{reason}", reason);

    if (this.console) {
      this.plugin.getLogger().warning(message);
    }

    if (this.fileLogger != null) {
      // The timestamp is the transaction's own time, not the time of writing, in the configured
      // date format.
      this.fileLogger.info("[" + transaction.getTime().format(this.dateTimeFormatter) + "] " + message);
    }
  }

  private void zipAllFiles(Path path) {
    final File[] allFiles = path.toFile().listFiles();
    if (allFiles == null) {
      return;
    }

    // zip log file
    for (final File fileToZip : allFiles) {
      // Only plain files ending in .log are archived. A file whose zip already exists is left in
      // place.
      if (!fileToZip.isDirectory() && fileToZip.getName().endsWith(".log")) {
        // create zip
        String zipFileName = fileToZip.getName().replace(".log", ".zip");

        // -- does it exist
        Path zipPath = path.resolve(zipFileName);
        if (!Files.exists(zipPath)) {
          try (final ZipOutputStream zipOut = new ZipOutputStream(
                  Files.newOutputStream(path.resolve(zipFileName), StandardOpenOption.CREATE_NEW))) {
            zipOut.putNextEntry(new ZipEntry(fileToZip.getName()));
            Files.copy(fileToZip.toPath(), zipOut);

            // The original file is deleted only after its contents were copied into the zip
            // without an IOException.
            fileToZip.delete();
          } catch (IOException exception) {
            exception.printStackTrace();

            this.plugin.getLogger().warning("Failed to zip file " + fileToZip.getName());
          }
        }
      }
    }
  }

  private Logger createFileLogger(Path path) throws IOException {
    // The name is the current time in the configured format. Slashes become dashes, and every
    // character other than letters, digits, dash, underscore, backslash and dot is removed. With
    // the default pattern this gives a name shaped like MM-dd-yyyyHHmmss.log.
    final Path logPath = path.resolve(ZonedDateTime.now().format(this.dateTimeFormatter)
            .replace("/", "-")
            .replaceAll("[^a-zA-Z0-9-_\\\\.]", "") + ".log");

    // check if exists
    if (!Files.exists(logPath)) {
      // create path
      final Path parent = logPath.getParent();
      if (parent != null) {
        // Creates the logs folder the first time it is needed.
        Files.createDirectories(parent);
      }

      // create file
      Files.createFile(logPath);
    }

    // let the fun begin
    final FileHandler fileHandler = new FileHandler(logPath.toString());

    // write only the raw message, one per line
    fileHandler.setFormatter(new Formatter() {
      @Override
      public String format(LogRecord logRecord) {
        // Writes each record as its bare message plus a line separator, without the default level
        // and source header.
        return logRecord.getMessage() + System.lineSeparator();
      }
    });

    // create logger
    final Logger logger = Logger.getLogger("TalsabexEconomy-Internal");
    // getLogger returns the same shared logger for this name, so the handler of an earlier setup
    // is closed and replaced.
    for (final java.util.logging.Handler oldHandler : logger.getHandlers()) {
      logger.removeHandler(oldHandler);
      oldHandler.close();
    }
    logger.addHandler(fileHandler);
    logger.setUseParentHandlers(false); // shut down system out from this logger

    return logger;
  }
}
