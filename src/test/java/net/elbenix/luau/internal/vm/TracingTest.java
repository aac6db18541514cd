/*
 * Checks the binding trace in a child JVM. The child runs main with the trace property set, and
 * its merged output must be exactly four lines, one for each native call: state creation, then
 * push, top query and close, each printed with its name and arguments.
 */
package net.elbenix.luau.internal.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** With -Djextract.trace.downcalls=true each binding call prints one line. */
class TracingTest {

    /** What the child JVM runs. */
    public static void main(String[] args) {
        // newState issues the first traced call, luaW_newstate, with a NULL argument.
        MemorySegment L = Luau.newState();
        lua_h.lua_pushnumber(L, 1);
        lua_h.lua_gettop(L);
        lua_h.lua_close(L);
    }

    @Test
    void eachCallPrintsOneLine() throws IOException, InterruptedException {
        // The child reuses this JVM's java binary, class path and library path; enabling native
        // access avoids a restricted-method warning that would add lines to the output.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djextract.trace.downcalls=true",
                "-cp", System.getProperty("java.class.path"),
                TracingTest.class.getName()).redirectErrorStream(true).start();
        // stderr is merged into stdout, and the output is read to its end before waitFor, so a
        // full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        List<String> lines = out.lines().toList();
        // Passing the full output as the message shows any unexpected lines when the count is off.
        assertEquals(4, lines.size(), out);
        // Arguments print through MemorySegment.toString, so address 0x0 shows that the state was
        // created with a NULL argument.
        assertTrue(lines.get(0).matches("luaW_newstate\\(MemorySegment\\{.*address: 0x0, .*\\}\\)"), lines.get(0));
        // The number argument is a double, so 1 prints as 1.0.
        assertTrue(lines.get(1).matches("lua_pushnumber\\(MemorySegment\\{.*\\}, 1\\.0\\)"), lines.get(1));
        assertTrue(lines.get(2).matches("lua_gettop\\(MemorySegment\\{.*\\}\\)"), lines.get(2));
        assertTrue(lines.get(3).startsWith("lua_close(MemorySegment{"), lines.get(3));
    }
}
