/*
 * Checks Java functions registered as Luau C functions: reading arguments and pushing results,
 * upvalues and cloning, method calls through __namecall, and the errors they raise by returning
 * LUAW_ERROR. callGlobal builds a chunk that forwards all its arguments to a named global.
 * setGlobal installs a Java function under that name. The coroutine and debug tests reuse both
 * helpers.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Chunk.*;
import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Java functions called from Luau. */
class JavaFunctionsTest {

    /** A chunk that returns name(...) with all its arguments. */
    static byte[] callGlobal(String name) {
        Chunk c = new Chunk();
        Chunk.Fn main = c.fn(null, 0, true);
        int[] imp = main.kImport(name);
        main.abc(PREPVARARGS, 0, 0, 0).ad(GETIMPORT, 0, imp[0]).word(imp[1]).at(2)
                .abc(GETVARARGS, 1, 0, 0).abc(CALL, 0, 0, 0).abc(RETURN, 0, 0, 0);
        return c.build(main);
    }

    static void setGlobal(MemorySegment L, String name, JavaFunction f) {
        // The function is pushed with no upvalues, and setting the field pops it again.
        pushFunction(L, name, 0, f);
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr(name));
    }

    @Test
    void chunkCallsAJavaFunctionWithTwoArguments() {
        MemorySegment L = newState();
        List<Integer> frames = new ArrayList<>();
        setGlobal(L, "add", S -> {
            // Level 0 is this Java function and level 1 the calling chunk, so the expected flags
            // are 1 then 0.
            frames.add(luaujava_h.luaW_isjavaframe(S, 0));
            frames.add(luaujava_h.luaW_isjavaframe(S, 1));
            lua_h.lua_pushnumber(S, lua_h.lua_tonumberx(S, 1, MemorySegment.NULL)
                    + lua_h.lua_tonumberx(S, 2, MemorySegment.NULL));
            return 1;
        });
        assertEquals(0, Chunk.load(L, callGlobal("add")));
        lua_h.lua_pushnumber(L, 2);
        lua_h.lua_pushnumber(L, 40);
        assertEquals(LUA_OK, lua_h.lua_pcall(L, 2, 1, 0));
        assertEquals(42, lua_h.lua_tonumberx(L, -1, MemorySegment.NULL));
        assertEquals(List.of(1, 0), frames);
        lua_h.lua_close(L);
    }

    @Test
    void closuresHoldUpvaluesAndClone() {
        MemorySegment L = newState();
        lua_h.lua_pushnumber(L, 1);
        pushFunction(L, "counter", 1, S -> {
            // The pseudo-index of the first upvalue, one below LUA_GLOBALSINDEX. The new count is
            // pushed twice: one copy replaces the upvalue and the other is returned.
            int up = lua_h.LUA_GLOBALSINDEX() - 1;
            lua_h.lua_pushnumber(S, lua_h.lua_tonumberx(S, up, MemorySegment.NULL) + 1);
            lua_h.lua_pushvalue(S, -1);
            lua_h.lua_replace(S, up);
            return 1;
        });
        // The 1 pushed earlier became the upvalue, leaving only the function on the stack.
        assertEquals(1, lua_h.lua_gettop(L));
        assertEquals(1, lua_h.lua_iscfunction(L, 1));
        assertEquals(0, lua_h.lua_isLfunction(L, 1));
        assertNotEquals(0, lua_h.lua_tocfunction(L, 1).address());
        for (int i = 2; i <= 3; i++) {
            lua_h.lua_pushvalue(L, 1);
            lua_h.lua_call(L, 0, 1);
            assertEquals(i, lua_h.lua_tonumberx(L, -1, MemorySegment.NULL));
            lua_h.lua_settop(L, 1);
        }
        // The clone starts from the 3 the original has reached and returns 4.
        luaujava_h.luaW_clonefunction(L, 1);
        lua_h.lua_call(L, 0, 1);
        assertEquals(4, lua_h.lua_tonumberx(L, -1, MemorySegment.NULL));
        lua_h.lua_close(L);
    }

    @Test
    void methodsThroughNamecall() {
        MemorySegment L = newState();
        List<String> names = new ArrayList<>();
        luaujava_h.luaW_newuserdatatagged(L, 8, 1);
        // The table gets one hash slot for __namecall and becomes the 8-byte userdata's metatable.
        // setmetatable pops it, leaving the userdata for the global obj.
        luaujava_h.luaW_createtable(L, 0, 1);
        pushFunction(L, "__namecall", 0, S -> {
            MemorySegment atom = ARENA.allocate(ValueLayout.JAVA_INT);
            String name = lua_h.lua_namecallatom(S, atom).getString(0);
            // The stack holds self and the argument 5, hence the count 2 for both methods.
            names.add(name + " " + lua_h.lua_gettop(S));
            if (name.equals("check")) {
                luaujava_h.luaLW_argerror(S, 2, cstr("bad")); // named after the method
                return LUAW_ERROR;
            }
            push(S, "done");
            return 1;
        });
        luaujava_h.luaW_setfield(L, -2, cstr("__namecall"));
        luaujava_h.luaW_setmetatable(L, -2);
        luaujava_h.luaW_setfield(L, lua_h.LUA_GLOBALSINDEX(), cstr("obj"));
        for (String method : List.of("greet", "check")) {
            // return obj:method(5)
            Chunk c = new Chunk();
            Chunk.Fn main = c.fn(null, 0, false);
            int[] imp = main.kImport("obj");
            // NAMECALL takes obj from R1 and the method name from the string constant in its AUX
            // word. CALL with B = 3 passes self and 5, and C = 2 keeps one result.
            main.ad(GETIMPORT, 1, imp[0]).word(imp[1])
                    .abc(NAMECALL, 0, 1, 0).word(main.kStr(method))
                    .ad(LOADN, 2, 5)
                    .abc(CALL, 0, 3, 2).abc(RETURN, 0, 2, 0);
            assertEquals(0, c.load(L, main));
            assertEquals(method.equals("greet") ? LUA_OK : LUA_ERRRUN, lua_h.lua_pcall(L, 0, 1, 0));
        }
        assertEquals("chunk:1: invalid argument #2 to 'check' (bad)", str(L, -1));
        assertEquals("done", str(L, -2));
        assertEquals(List.of("greet 2", "check 2"), names);
        lua_h.lua_close(L);
    }

    @Test
    void errorsFromJavaFunctions() {
        MemorySegment L = newState();
        setGlobal(L, "fail", S -> {
            push(S, "java says no");
            return LUAW_ERROR;
        });
        assertEquals(0, Chunk.load(L, callGlobal("fail")));
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 0, 0, 0));
        assertEquals("java says no", str(L, -1));
        lua_h.lua_settop(L, 0);

        // argument checks end with Luau's message, raised by returning LUAW_ERROR
        luaujava_h.luaLW_newmetatable(L, cstr("Point"));
        lua_h.lua_settop(L, 0);
        List<String> seen = new ArrayList<>();
        setGlobal(L, "check", S -> {
            int b = luaujava_h.luaLW_checkboolean(S, 1);
            // luaLW_checkboolean reports failure through the state's status rather than its
            // result, so the status is tested before b is used.
            if (luaujava_h.luaW_getstatus(S) != LUA_OK) {
                return LUAW_ERROR;
            }
            seen.add("boolean " + b);
            MemorySegment p = luaujava_h.luaLW_checkudata(S, 2, cstr("Point"));
            if (p.address() == 0) {
                return LUAW_ERROR;
            }
            seen.add("point");
            if (luaujava_h.luaLW_checkudatatagged(S, 3, 4).address() == 0) {
                return LUAW_ERROR;
            }
            luaujava_h.luaLW_argerror(S, 4, cstr("too many"));
            return LUAW_ERROR;
        });
        byte[] blob = callGlobal("check");
        assertEquals(0, Chunk.load(L, blob));
        push(L, "yes");
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 1, 0, 0));
        assertEquals("chunk:2: invalid argument #1 to 'check' (boolean expected, got string)", str(L, -1));

        assertEquals(0, Chunk.load(L, blob));
        lua_h.lua_pushboolean(L, 1);
        // A tagged userdata without the Point metatable fails the check on argument 2.
        luaujava_h.luaW_newuserdatatagged(L, 4, 4);
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 2, 0, 0));
        assertEquals("chunk:2: invalid argument #2 to 'check' (Point expected, got userdata)", str(L, -1));

        for (int last = 0; last < 2; last++) {
            lua_h.lua_settop(L, 0);
            assertEquals(0, Chunk.load(L, blob));
            lua_h.lua_pushboolean(L, 0);
            // Argument 2 passes as a userdata with Point's metatable. Argument 3 is a number in
            // the first pass and a userdata tagged 4 in the second, so the second pass reaches the
            // explicit error on argument 4.
            luaujava_h.luaW_newuserdatatagged(L, 4, 0);
            luaujava_h.luaW_getfield(L, lua_h.LUA_REGISTRYINDEX(), cstr("Point"));
            luaujava_h.luaW_setmetatable(L, -2);
            if (last == 0) {
                lua_h.lua_pushnumber(L, 1);
            } else {
                luaujava_h.luaW_newuserdatatagged(L, 4, 4);
            }
            assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 3, 0, 0));
            assertEquals(last == 0 ? "chunk:2: invalid argument #3 to 'check' (userdata expected, got number)"
                    : "chunk:2: invalid argument #4 to 'check' (too many)", str(L, -1));
        }
        // The first call failed on the boolean, the second got past it but failed on Point, and
        // both loop passes got past both checks.
        assertEquals(List.of("boolean 1", "boolean 0", "point", "boolean 0", "point"), seen);

        // called straight from Java there is no position
        List<Integer> statuses = new ArrayList<>();
        // Called by pcall with no arguments and no calling chunk, so the message reads "missing
        // argument" and has no position prefix.
        pushFunction(L, "direct", 0, S -> {
            luaujava_h.luaLW_typeerror(S, 1, cstr("table"));
            statuses.add(luaujava_h.luaW_getstatus(S));
            return LUAW_ERROR;
        });
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 0, 0, 0));
        assertEquals(List.of(LUA_ERRRUN), statuses);
        assertEquals("missing argument #1 to 'direct' (table expected)", str(L, -1));

        // a function without a name is left out of the message
        luaujava_h.luaW_pushcclosurek(L, function(S -> {
            luaujava_h.luaLW_argerror(S, 1, cstr("must be positive"));
            return LUAW_ERROR;
        }), MemorySegment.NULL, 0, MemorySegment.NULL);
        assertEquals(LUA_ERRRUN, lua_h.lua_pcall(L, 0, 0, 0));
        assertEquals("invalid argument #1 (must be positive)", str(L, -1));
        lua_h.lua_close(L);
    }
}
