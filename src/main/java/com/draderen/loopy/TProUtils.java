package com.draderen.loopy;

import android.content.ContentValues;

import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.objects.DialogContentInfo;
import com.draderen.loopy.objects.SharedMailDeleteStatus;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Helpers shared by the sharing engine, the models and the screens: content ids, the chat ids
 * the shared-content server knows chats by, the command payload's gzip and checksum, dates, file
 * names, memo PDFs and the move of a migrated chat's content.
 */
public class TProUtils {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /** A random 8-character id, as the TEXT(8) id columns hold. */
    public static String generateRandomUniqueId() {
        char[] id = new char[8];
        for (int i = 0; i < id.length; i++) {
            id[i] = ID_CHARS.charAt(random.nextInt(ID_CHARS.length()));
        }
        return new String(id);
    }

    /**
     * The chat id shared by every member of a conversation: a group (dialog id -N) is "gN"; a
     * private chat is "u" followed by both user ids, lower first, so both members get the same id.
     */
    public static String convertConversationIdToSharedContentChatId(long dialogId) {
        if (dialogId < 0) {
            return "g" + (-dialogId);
        }
        long me = UserConfig.getClientUserId();
        return "u" + Math.min(me, dialogId) + "_" + Math.max(me, dialogId);
    }

    /**
     * The inverse for this device: "gN" gives -N; a private chat id gives the other member's user
     * id, the reader's own dialog id for that chat. Anything else gives 0.
     */
    public static long convertSharedContentChatIdToConversationId(String chatId) {
        if (chatId == null || chatId.length() < 2) {
            return 0;
        }
        try {
            if (chatId.charAt(0) == 'g') {
                return -Long.parseLong(chatId.substring(1));
            }
            int split = chatId.indexOf('_');
            if (chatId.charAt(0) == 'u' && split > 0) {
                long first = Long.parseLong(chatId.substring(1, split));
                long second = Long.parseLong(chatId.substring(split + 1));
                return first == UserConfig.getClientUserId() ? second : first;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return 0;
    }

    /** XOR of every byte: the command payload's checksum. */
    public static byte xorSum(byte[] bytes) {
        byte sum = 0;
        for (byte b : bytes) {
            sum ^= b;
        }
        return sum;
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data);
        } finally {
            gzip.close();
        }
        return out.toByteArray();
    }

    /** Un-gzips what compress made, as UTF-8 text. */
    public static String decompress(byte[] compressed) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The date and time of a moment given in milliseconds, e.g. "14 Nov 2023, 22:13". */
    public static String getDate(long millis) {
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** Replaces the characters a file name may not hold (path separators, wildcards, control characters) with "_". */
    public static String sanitizeFilename(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    public static boolean isHistoryAlreadySearched(long dialogId) {
        return DialogContentInfo.hasIndexForDialogId(dialogId);
    }

    /**
     * Moves the legacy (V1) lists, mails and mail delete states kept under the chat this one was
     * migrated from to dialogId. A migratedDialogId of 0 or -1 means there is none.
     */
    public static void migrateAndPurgeSharedContent(long dialogId, long migratedDialogId) {
        if (migratedDialogId == 0 || migratedDialogId == -1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("dialog_id", dialogId);
        String[] args = new String[]{String.valueOf(migratedDialogId)};
        TProDatabase db = TProDatabase.getInstance();
        db.beginTransaction();
        try {
            db.updateSharedLists("dialog_id = ?", args, values);
            db.updateSharedMails("dialog_id = ?", args, values);
            db.openDatabase().update(SharedMailDeleteStatus.TABLE_NAME, values, "dialog_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The same move in the V2 tables, which key content by chat id. */
    public static void v2_migrateAndPurgeSharedContent(long dialogId, long migratedDialogId) {
        if (migratedDialogId == 0 || migratedDialogId == -1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("c", convertConversationIdToSharedContentChatId(dialogId));
        String[] args = new String[]{convertConversationIdToSharedContentChatId(migratedDialogId)};
        TProDatabase db = TProDatabase.getInstance();
        db.beginTransaction();
        try {
            db.v2_updateSharedLists("c = ?", args, values);
            db.v2_updateSharedMails("c = ?", args, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // region - PDF

    private static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 50, FONT_SIZE = 11, LEADING = 14;
    private static final int LINE_CHARS = 88;
    private static final int PAGE_LINES = (PAGE_HEIGHT - 2 * MARGIN) / LEADING;
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    /**
     * Writes the text as a PDF (A4, Helvetica, lines wrapped and paged) named name + ".pdf" in
     * the cache dir. Characters Helvetica's WinAnsi encoding lacks print as "?". Gives the file,
     * or null when it could not be written.
     */
    public static File createPdfFromText(String text, String name) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            while (paragraph.length() > LINE_CHARS) {
                int cut = paragraph.lastIndexOf(' ', LINE_CHARS);
                if (cut <= 0) {
                    cut = LINE_CHARS;
                }
                lines.add(paragraph.substring(0, cut));
                paragraph = paragraph.substring(cut).trim();
            }
            lines.add(paragraph);
        }
        int pages = Math.max(1, (lines.size() + PAGE_LINES - 1) / PAGE_LINES);

        File file = new File(ApplicationLoader.applicationContext.getCacheDir(), name + ".pdf");
        try {
            OutputStream fileOut = new FileOutputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                List<Integer> offsets = new ArrayList<>();
                write(out, "%PDF-1.4\n");
                // objects: 1 catalog, 2 pages, 3 font, then a page and its content per page
                StringBuilder kids = new StringBuilder();
                for (int p = 0; p < pages; p++) {
                    kids.append(4 + 2 * p).append(" 0 R ");
                }
                addObject(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
                addObject(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
                addObject(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
                for (int p = 0; p < pages; p++) {
                    addObject(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT
                            + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    write(content, "BT /F1 " + FONT_SIZE + " Tf " + LEADING + " TL " + MARGIN + " " + (PAGE_HEIGHT - MARGIN) + " Td\n");
                    for (int l = p * PAGE_LINES; l < Math.min(lines.size(), (p + 1) * PAGE_LINES); l++) {
                        content.write('(');
                        for (byte b : lines.get(l).getBytes(WIN_ANSI)) {
                            if (b == '(' || b == ')' || b == '\\') {
                                content.write('\\');
                            }
                            content.write(b);
                        }
                        write(content, ") Tj T*\n");
                    }
                    write(content, "ET");
                    offsets.add(out.size());
                    write(out, offsets.size() + " 0 obj\n<< /Length " + content.size() + " >>\nstream\n");
                    content.writeTo(out);
                    write(out, "\nendstream\nendobj\n");
                }
                int xref = out.size();
                write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
                for (int offset : offsets) {
                    write(out, String.format(Locale.US, "%010d 00000 n \n", offset));
                }
                write(out, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
                out.writeTo(fileOut);
                return file;
            } finally {
                fileOut.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void addObject(ByteArrayOutputStream out, List<Integer> offsets, String body) throws IOException {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    // endregion
}
