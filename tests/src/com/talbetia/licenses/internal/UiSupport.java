package com.talbetia.licenses.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseBuilder;
import com.talbetia.licenses.LicenseStore;
import com.talbetia.licenses.LicenseTypes;
import com.talbetia.licenses.SampleLicenses;
import com.talbetia.licenses.internal.server.BackgroundFetchLicensesJob;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Test support: runs the event loop while waiting, reads and closes the dialogs the program opens, finds widgets,
 * and makes licences signed with a key of the tests' own (so they are invalid) in the default store's user dir.
 */
public final class UiSupport {

    /** The job family of the bundle. */
    public static final String FAMILY = "com.talbetia.licenses";

    private static final long TIMEOUT_MS = 20_000;

    /** A dialog seen on screen: title, message and icon (SWT.ICON_ERROR, ICON_WARNING, ICON_INFORMATION or 0). */
    public record Shown(String title, String message, int icon) {
    }

    private UiSupport() {
    }

    /** Runs the event loop until the condition holds; fails after 20 s. */
    public static void waitUntil(final String what, final BooleanSupplier condition) {
        final Display display = Display.getCurrent();
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Waits until no job of the bundle runs or waits (the sleeping daily check aside) and the UI queue is empty. */
    public static void settle() {
        waitUntil("the bundle's jobs", () -> Stream.of(Job.getJobManager().find(FAMILY))
            .allMatch(j -> j.getState() == Job.SLEEPING || j.getState() == Job.NONE));
        while (Display.getCurrent().readAndDispatch()) {
            // drain
        }
    }

    /** Waits until the startup checker has run its first fetch and rescheduled it for the next day. */
    public static void waitForStartupCheck() {
        waitUntil("the daily licence check to be rescheduled", () -> Stream.of(Job.getJobManager().find(FAMILY))
            .anyMatch(j -> j instanceof BackgroundFetchLicensesJob && j.getState() == Job.SLEEPING));
    }

    /**
     * Runs the action and returns the first message dialog (JFace MessageDialog or native MessageBox) that opens
     * during or after it; the dialog is closed.
     */
    public static Shown dialogOf(final Runnable action) {
        final Display display = Display.getCurrent();
        final Set<Shell> before = Set.of(display.getShells());
        final AtomicReference<Shown> shown = new AtomicReference<>();
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        final Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (shown.get() == null && System.currentTimeMillis() < end) {
                    shown.set(catchDialog(display, before));
                    display.timerExec(50, this);
                }
            }
        };
        display.timerExec(50, poll);
        action.run();
        waitUntil("a dialog", () -> shown.get() != null);
        return shown.get();
    }

    private static Shown catchDialog(final Display display, final Set<Shell> before) {
        final Object modal = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
        if (modal instanceof MessageBox) {
            final MessageBox box = (MessageBox)modal;
            final int icon = box.getStyle() & (SWT.ICON_ERROR | SWT.ICON_WARNING | SWT.ICON_INFORMATION);
            final Shown result = new Shown(box.getText(), box.getMessage(), icon);
            closeNative(box);
            return result;
        }
        for (final Shell shell : display.getShells()) {
            if (!before.contains(shell) && shell.getData() instanceof MessageDialog && shell.isVisible()) {
                int icon = 0;
                final List<String> texts = new ArrayList<>();
                for (final Label label : find(shell, Label.class)) {
                    for (final int i : new int[]{SWT.ICON_ERROR, SWT.ICON_WARNING, SWT.ICON_INFORMATION}) {
                        if (label.getImage() != null && label.getImage() == display.getSystemImage(i)) {
                            icon = i;
                        }
                    }
                    if (!label.getText().isEmpty()) {
                        texts.add(label.getText());
                    }
                }
                final Shown result = new Shown(shell.getText(), String.join("\n", texts), icon);
                ((MessageDialog)shell.getData()).close();
                return result;
            }
        }
        return null;
    }

    /** Closes a native message box as its Escape key does (SWT has no API for it). */
    private static void closeNative(final MessageBox box) {
        try {
            final Field handle = MessageBox.class.getDeclaredField("handle");
            handle.setAccessible(true);
            MessageBox.class.getClassLoader().loadClass("org.eclipse.swt.internal.gtk.OS")
                .getMethod("g_signal_emit_by_name", long.class, byte[].class)
                .invoke(null, handle.getLong(box), "close\0".getBytes(StandardCharsets.US_ASCII));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot close message box", ex);
        }
    }

    /** @return the controls of the type below (and including) the root, in tree order */
    public static <T extends Control> List<T> find(final Control root, final Class<T> type) {
        final List<T> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (final Control child : ((Composite)root).getChildren()) {
                result.addAll(find(child, type));
            }
        }
        return result;
    }

    /** @return the button below the root whose text, without mnemonics, is the given one */
    public static Button button(final Control root, final String text) {
        return find(root, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)).findFirst()
            .orElseThrow(() -> new AssertionError("No button " + text));
    }

    /** Presses an enabled button as a user does. */
    public static void click(final Button button) {
        assertTrue(button.isEnabled(), "Button '" + button.getText() + "' is enabled");
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** @return a builder of a licence for the user "tester" with a comment */
    public static LicenseBuilder builder(final LicenseTypes type, final String customer) {
        return License.builder(type, "Test company", customer).allowedUsers(List.of("tester"))
            .comment("made by a test");
    }

    /** @return the XML of a licence signed with the tests' key */
    public static String licence(final LicenseTypes type, final String customer, final LocalDate expiry)
        throws Exception {
        return builder(type, customer).expirationDate(expiry).build(SampleLicenses.signer()).getLicenseString();
    }

    /** @return the default store's user dir, {@code <configuration>/com.talbetia.licenses} */
    public static Path userDir() {
        return Paths.get(Platform.getConfigurationLocation().getURL().getPath(), "com.talbetia.licenses");
    }

    /** @return the licence files in the user dir */
    public static Set<Path> userFiles() throws IOException {
        try (Stream<Path> files = Files.list(userDir())) {
            return files.collect(Collectors.toSet());
        }
    }

    /** @return the user-dir files whose text contains the given text */
    public static List<Path> userFilesWith(final String text) throws IOException {
        final List<Path> result = new ArrayList<>();
        for (final Path file : userFiles()) {
            if (Files.readString(file).contains(text)) {
                result.add(file);
            }
        }
        return result;
    }

    /** Removes the licences the tests added: all of them are invalid, then any other new file. */
    public static void removeTestLicences(final Set<Path> before) throws IOException {
        LicenseStore.getDefaultStore().purgeInvalidUserLicenses();
        for (final Path file : userFiles()) {
            if (!before.contains(file)) {
                Files.delete(file);
            }
        }
    }
}
