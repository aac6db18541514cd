/*
 * Checks VM settings that act on the whole process: how a failed API check is reported, plus fast
 * flags, native code generation and inlining. The assertion test runs main in a separate JVM for
 * each setting, because one setting ends the process, and compares the child's exit code, stdout
 * and stderr. The flag test clears a flag through its exported symbol before restoring flag
 * defaults, then compiles functions built with varied proto flags.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Chunk.*;
import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** VM settings. */
class SettingsTest {

    /** What the child JVM runs: a failed API check (an index past the stack) under the given setting. */
    public static void main(String[] args) {
        MemorySegment L = newState();
        // The setting is chosen after the state exists and before the failing call.
        if (args[0].equals("log")) {
            luaujava_h.luaW_assertconf_log();
        } else {
            luaujava_h.luaW_assertconf_dump();
        }
        // Index 50 lies past the stack of a fresh state. When the check is only logged, the call
        // goes on and returns -1 (LUA_TNONE).
        System.out.println("type " + lua_h.lua_type(L, 50));
        lua_h.lua_close(L);
    }

    private static String[] child(String setting) throws IOException, InterruptedException {
        // Starts the same java binary with the same class path and library path, with native
        // access enabled and crash core dumps off, running main above.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-XX:-CreateCoredumpOnCrash", "-cp", System.getProperty("java.class.path"),
                SettingsTest.class.getName(), setting).start();
        // Both outputs are read to the end before waitFor collects the exit code.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out, err};
    }

    @Test
    void failedApiChecksAreLoggedOrAbort() throws Exception {
        String[] log = child("log");
        // Under log, the child exits with 0, prints the type and logs the failed check on stderr.
        // Under dump, it ends with a nonzero code before printing anything.
        assertEquals("0", log[0], log[2]);
        assertEquals("type -1\n", log[1]);
        assertTrue(log[2].contains("ASSERTION FAILED: idx <= L->ci->top - L->base"), log[2]);
        String[] dump = child("dump");
        assertNotEquals("0", dump[0]);
        assertEquals("", dump[1]);
        assertTrue(dump[2].contains("ASSERTION FAILED"), dump[2]);
    }

    @Test
    void flagsCodegenAndInlining() {
        MemorySegment L = newState();
        MemorySegment flag = SymbolLookup.loaderLookup().find("FFlag_LuauCoverageSaturate").orElseThrow()
                .reinterpret(4);
        // Clearing the flag first shows that the next call is what sets it back to 1.
        flag.set(ValueLayout.JAVA_INT, 0, 0);
        luaujava_h.luaW_setflagsdefault();
        assertEquals(1, flag.get(ValueLayout.JAVA_INT, 0));

        pushFunction(L, "f", 0, S -> 0);
        // A Java function gives a compile result of 1 and is not inlined.
        assertEquals(1, luaujava_h.luaW_codegen_compile(L, -1));
        assertEquals(0, luaujava_h.luaW_isinlined(L, -1));
        // Each row holds main's flags, the child's flags, then the expected compile result and
        // inlined result for the loaded main function.
        int[][] cases = {{0, 0, 2, 0}, {1, 0, 0, 0}, {0, 1 << 2, 0, 0}, {1 << 3, 0, 2, 1}};
        for (int[] k : cases) {
            Chunk c = new Chunk();
            Chunk.Fn child = c.fn("g", 0, false);
            child.flags = k[1];
            child.abc(RETURN, 0, 1, 0);
            Chunk.Fn main = c.fn(null, 0, false);
            main.flags = k[0];
            main.ad(NEWCLOSURE, 0, main.child(child)).abc(RETURN, 0, 1, 0);
            assertEquals(0, c.load(L, main));
            assertEquals(k[2], luaujava_h.luaW_codegen_compile(L, -1));
            assertEquals(k[3], luaujava_h.luaW_isinlined(L, -1));
            // No case leaves an error status on the state.
            assertEquals(LUA_OK, luaujava_h.luaW_getstatus(L));
        }
        lua_h.lua_close(L);
    }
}
