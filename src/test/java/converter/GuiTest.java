/*
 * Starts the window on its own thread through Main.main with -i, a source script, a destination
 * and -xmlreport, then drives it from the test thread. Every widget access goes through onUi or
 * syncExec, since SWT widgets may only be touched on their display's thread. Widgets are located
 * by class and text prefix among the shell's direct children. The test converts one script, checks
 * the log and the XML report, and clears the log. It then starts a folder conversion and closes
 * the window at once to show the conversion still finishes and writes its report.
 */
package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The window (-i), driven through its widgets' listeners. Needs a display: run under xvfb-run.
 */
class GuiTest {
    private static final String SCRIPT = "src/test/resources/gui/Tiny.stx";

    /**
     * syncExec blocks until the job has run on the UI thread; the AtomicReference carries its
     * result back to the calling thread.
     */
    private static <T> T onUi(Display display, Supplier<T> job) {
        AtomicReference<T> result = new AtomicReference<>();
        display.syncExec(() -> result.set(job.get()));
        return result.get();
    }

    /**
     * Polls every 100 ms for up to 60 seconds; running out of time fails the test through
     * assertTrue instead of returning, and a null result counts as not yet true.
     */
    private static void waitFor(String what, Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!Boolean.TRUE.equals(condition.get())) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * Only Button and Label text is compared, and other controls match as empty text, so a
     * textStart of "" returns the first control of the requested class, as used for the StyledText
     * log.
     */
    private static <T extends Control> T find(Shell shell, Class<T> kind, String textStart) {
        for (Control control : shell.getChildren()) {
            String text = control instanceof Button ? ((Button) control).getText()
                    : control instanceof Label ? ((Label) control).getText() : "";
            if (kind.isInstance(control) && text.startsWith(textStart)) {
                return kind.cast(control);
            }
        }
        return null;
    }

    @Test
    void windowConvertsAScriptWritesTheReportAndClearsItsLog(@TempDir Path dest) throws Exception {
        Thread ui = new Thread(() -> Main.main(new String[] {"-i", SCRIPT, dest.toString(), "-xmlreport"}));
        ui.start();
        waitFor("the window", () -> {
            // Stops the wait at once if the UI thread has already ended, instead of waiting out
            // the full timeout.
            assertTrue(ui.isAlive(), "the window's thread ended (no display?)");
            Display building = Display.findDisplay(ui);
            try {
                return building != null && onUi(building, () -> building.getShells().length == 1);
            } catch (NullPointerException e) {
                return false; // the display is registered before its constructor has finished
            }
        });
        Display display = Display.findDisplay(ui);
        try {
            Shell shell = onUi(display, () -> display.getShells()[0]);
            waitFor("the selection line", () -> onUi(display,
                    () -> find(shell, Label.class, "Source file is *.stx script") != null));
            Button convert = onUi(display, () -> find(shell, Button.class, "Convert"));
            StyledText log = onUi(display, () -> find(shell, StyledText.class, ""));
            assertTrue(onUi(display, convert::isEnabled));

            // notifyListeners runs the Selection listeners directly, as a click would, without the
            // button needing to be visible or focused.
            display.syncExec(() -> convert.notifyListeners(SWT.Selection, new Event()));
            waitFor("the end of the conversion", () -> onUi(display,
                    () -> log.getText().contains("Conversion successful.") || log.getText().contains("failed")));

            String text = onUi(display, log::getText);
            assertFalse(text.contains("failed"), text);
            assertTrue(Files.isRegularFile(dest.resolve("Tiny.otx")));
            Element report = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(dest.resolve("report.xml").toFile()).getDocumentElement();
            assertEquals("Completed without errors and warnings", report.getAttribute("Status"));

            display.syncExec(() -> find(shell, Button.class, "Clear Log").notifyListeners(SWT.Selection, new Event()));
            assertEquals("", onUi(display, log::getText));

            // closed while a folder converts: the conversion goes on to its end and writes its report
            Path folder = Files.createDirectory(dest.resolve("many"));
            // Forty copies give the conversion T0 to T39 to work through; T39.otx existing
            // afterwards shows the last file was still converted after the close.
            for (int i = 0; i < 40; i++) {
                Files.copy(Path.of(SCRIPT), folder.resolve("T" + i + ".stx"));
            }
            Path out = dest.resolve("manyOut");
            display.syncExec(() -> {
                // The first two Text boxes among the shell's children are taken as source and
                // destination, so this depends on the order they were created in.
                Text[] boxes = Arrays.stream(shell.getChildren()).filter(Text.class::isInstance).toArray(Text[]::new);
                boxes[0].setText(folder.toString());
                boxes[1].setText(out.toString());
            });
            waitFor("the folder's selection line", () -> onUi(display,
                    () -> find(shell, Label.class, "Source directory contains script files") != null));
            // Convert and close run in one UI job, so the shell closes right after the conversion
            // starts, before any other queued UI events run.
            display.syncExec(() -> {
                convert.notifyListeners(SWT.Selection, new Event());
                shell.close();
            });
            waitFor("the report of the folder", () -> Files.isRegularFile(out.resolve("report.xml")));
            assertTrue(Files.isRegularFile(out.resolve("T39.otx")));
        } finally {
            // Closes any remaining shell asynchronously so the UI thread's loop can end even after
            // a failed assertion; join waits up to ten seconds, and the final assertion checks the
            // thread ended.
            if (!display.isDisposed()) {
                display.asyncExec(() -> display.getShells()[0].close());
            }
            ui.join(10_000);
        }
        assertFalse(ui.isAlive(), "the window did not close");
    }
}
