/*
 * Robolectric tests for TombstoneProtosUtil, which turns a text crash log into a
 * TombstoneProto.Tombstone file. A fixed log with signal, cause, thread, register, backtrace and
 * memory-map sections is written into a temporary folder, converted, and parsed back from the
 * returned name so each field can be checked. Other tests cover ABI mapping, a thread with no
 * frames, a log with no thread section, and unsigned hex parsing.
 */
package com.netease.androidcrashhandler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TombstoneProtosUtilTest {
    /**
     * Sections open with a "name------" line and close with "******". Memory-map fields are split
     * by '>', and a frame's function sits in parentheses as name+offset.
     */
    private static final String LOG = String.join("\n",
            "Crash time: 2026-12-15 10:20:30",
            "package:com.example.game:main",
            "Fallback:rev42",
            "signal------",
            "signal:11",
            "signal_name:SIGSEGV",
            "signal_code:1",
            "code_name:SEGV_MAPERR",
            "fault addr:0x0",
            "******",
            "causes------",
            "cause:null pointer dereference",
            "thread------",
            "pid:1234",
            "tid:1240",
            "name:RenderThread",
            "******",
            "regs------",
            "x0:ffffffffffffffff",
            "pc:7f8a1b2c3d",
            "******",
            "backtrace------",
            "#00 pc 0000007f8a1b2c3d 0000007ff0000010 1b2c3d /data/app/libgame.so ( crash+16) (BuildId:abc123)",
            "#01 pc 0000007f8a000100 0000007ff0000020 100 /system/lib64/libc.so (BuildId:def456)",
            "******",
            "memory map------",
            "7f8a000000-7f8a200000>r-xp>1000>/data/app/libgame.so",
            "7ff0000000-7ff0100000>rw-p>0",
            "******",
            "");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The unisdktombstone_ prefix matters, because the result is expected under the same name
     * without "unisdk".
     */
    private File write(String content) throws Exception {
        File log = folder.newFile("unisdktombstone_1.txt");
        Files.write(log.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return log;
    }

    /**
     * Reads from the temporary folder's root, so the tombstone is expected beside the text log.
     */
    private TombstoneProto.Tombstone readBack(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), name))) {
            return TombstoneProto.Tombstone.parseFrom(in);
        }
    }

    @Test
    public void textLogBecomesATombstoneBesideIt() throws Exception {
        // The ABI is pinned so that the architecture comes out as ARM64 whatever the host reports.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        File log = write(LOG);

        String name = TombstoneProtosUtil.transformTxtToProtobuf(log.getPath());

        assertEquals("tombstone_1.txt", name);
        TombstoneProto.Tombstone t = readBack(name);
        assertEquals(TombstoneProto.Architecture.ARM64, t.getArch());
        assertEquals("2026-12-15 10:20:30", t.getTimestamp());
        // "package:com.example.game:main" gives "com.example.game", without the trailing ":main".
        assertEquals("com.example.game", t.getCommandLine(0));
        assertEquals("rev42", t.getRevision());
        assertEquals(1234, t.getPid());
        assertEquals(1240, t.getTid());
        assertEquals(11, t.getSignalInfo().getNumber());
        assertEquals("SIGSEGV", t.getSignalInfo().getName());
        assertEquals("SEGV_MAPERR", t.getSignalInfo().getCodeName());
        // A fault address of 0x0 still counts as present.
        assertTrue(t.getSignalInfo().getHasFaultAddress());
        assertEquals("null pointer dereference", t.getCauses(0).getHumanReadable());

        TombstoneProto.Thread thread = t.getThreadsOrThrow(1240);
        assertEquals("RenderThread", thread.getName());
        // Registers are unsigned 64-bit hex, so the all-f x0 reads back as -1 in a Java long.
        assertEquals(-1L, thread.getRegisters(0).getU64());
        assertEquals(0x7f8a1b2c3dL, thread.getRegisters(1).getU64());
        TombstoneProto.BacktraceFrame frame = thread.getCurrentBacktrace(0);
        assertEquals(0x7f8a1b2c3dL, frame.getPc());
        // Frame fields run pc, a second address the test does not check, rel pc 1b2c3d, then the
        // file. "( crash+16)" gives name crash and offset 16 despite the leading space.
        assertEquals(0x1b2c3dL, frame.getRelPc());
        assertEquals("crash", frame.getFunctionName());
        assertEquals(16, frame.getFunctionOffset());
        assertEquals("abc123", frame.getBuildId());
        assertEquals("/data/app/libgame.so", frame.getFileName());
        // A frame without a parenthesised name leaves the function name unset but still takes its
        // BuildId.
        assertFalse(thread.getCurrentBacktrace(1).hasFunctionName());
        assertEquals("def456", thread.getCurrentBacktrace(1).getBuildId());

        TombstoneProto.MemoryMapping code = t.getMemoryMappings(0);
        assertEquals(0x7f8a000000L, code.getBeginAddress());
        // Offset 1000 is read as hex, giving 0x1000, and r-xp gives read and execute without
        // write.
        assertEquals(0x1000, code.getOffset());
        assertTrue(code.getRead() && code.getExecute() && !code.getWrite());
        assertEquals("/data/app/libgame.so", code.getMappingName());
        TombstoneProto.MemoryMapping data = t.getMemoryMappings(1);
        assertTrue(data.getRead() && data.getWrite() && !data.getExecute());
        // A line with no fourth field gives an empty mapping name.
        assertEquals("", data.getMappingName());
    }

    @Test
    public void anAbiOutsideTheFourIsUnrecognized() throws Exception {
        // An ABI outside the known set, here riscv64, must still convert, with the architecture
        // UNRECOGNIZED.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"riscv64"});
        File log = write(LOG);

        String name = TombstoneProtosUtil.transformTxtToProtobuf(log.getPath());

        assertEquals(TombstoneProto.Architecture.UNRECOGNIZED, readBack(name).getArch());
    }

    @Test
    public void aThreadWithAnEmptyBacktraceIsKept() throws Exception {
        // Only a thread section and an empty backtrace are given, and the thread must still be
        // stored under tid 7.
        File log = write("thread------\npid:1\ntid:7\nname:main\n******\nbacktrace------\n******\n");

        String name = TombstoneProtosUtil.transformTxtToProtobuf(log.getPath());

        assertEquals("tombstone_1.txt", name);
        assertEquals(0, readBack(name).getThreadsOrThrow(7).getCurrentBacktraceCount());
    }

    @Test
    public void aLogWithoutAThreadGetsTheErrorReport() throws Exception {
        // With no thread section no tombstone is made. The original name comes back and an error
        // report is put ahead of the log's own text.
        File log = write("Crash time: 2026-12-15 10:20:30\nsome text that stays after the report\n");

        String name = TombstoneProtosUtil.transformTxtToProtobuf(log.getPath());

        assertEquals(log.getName(), name);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("transformTxtToProtobuf package protobuf\nError: target line->2\n"
                + "can not get thread stacktrace may be emulator\n"));
        assertFalse(new File(folder.getRoot(), "tombstone_1.txt").exists());
    }

    @Test
    public void parseUnsignedLongTakesSixtyFourBitsAndRefusesTheRest() {
        assertEquals(0x1fL, TombstoneProtosUtil.parseUnsignedLong("1f", 16));
        // Sixteen f digits are 2 to the 64 minus 1, which wraps to -1. A sign, empty text, a bad
        // digit or a seventeenth digit must throw NumberFormatException.
        assertEquals(-1L, TombstoneProtosUtil.parseUnsignedLong("ffffffffffffffff", 16));
        for (String bad : new String[] {"-1", "", "fffffffffffffffg", "10000000000000000", "1ffffffffffffffff"}) {
            try {
                TombstoneProtosUtil.parseUnsignedLong(bad, 16);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
        // Compared unsigned, -1 is the largest 64-bit value, so it ranks above 0.
        assertEquals(1, TombstoneProtosUtil.compareUnsigned(-1L, 0L));
    }
}
