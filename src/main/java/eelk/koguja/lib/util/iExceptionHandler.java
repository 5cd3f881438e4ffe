package eelk.koguja.lib.util;

import java.text.MessageFormat;

import org.apache.logging.log4j.Logger;

/**
 * Reports exceptions; the back end only logs them.
 */
public class iExceptionHandler {

    /**
     * Logs the message, formatted with args, and the exception at error level.
     *
     * @param e       exception
     * @param logger  logger to log through
     * @param parent  what a user interface would show the message on; null in the back end
     * @param message message, in MessageFormat pattern
     * @param args    arguments of the message
     */
    public static void handleException(Throwable e, Logger logger, Object parent, String message, Object... args) {
        // parent is not used here. In the pattern, {0} takes args[0], and a single quote must be
        // doubled to appear. Example: "Cannot open {0}" with "koguja" gives "Cannot open koguja".
        logger.error(MessageFormat.format(message, args), e);
    }
}
