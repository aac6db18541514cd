/*
 * Checks stack index arithmetic and growth. The values 1 to 5 are shuffled with the index
 * operations and read back as a digit string after each step, then the stack is grown with checked
 * and unchecked reserves.
 */
package net.elbenix.luau.internal.vm;

import static net.elbenix.luau.internal.vm.Luau.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.foreign.MemorySegment;
import org.junit.jupiter.api.Test;

/** The stack and its indices. */
class StackTest {

    /**
     * Writes each slot as an integer, so the numbers 1 to 5 read as "12345".
     */
    private static String stack(MemorySegment L) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= lua_h.lua_gettop(L); i++) {
            sb.append((int) lua_h.lua_tonumberx(L, i, MemorySegment.NULL));
        }
        return sb.toString();
    }

    @Test
    void valuesMoveByIndex() {
        MemorySegment L = newState();
        for (int i = 1; i <= 5; i++) {
            lua_h.lua_pushnumber(L, i);
        }
        assertEquals(5, lua_h.lua_gettop(L));
        // Negative indices count from the top, so with 5 values -2 is 5 + 1 - 2 = 4. A
        // pseudo-index such as the registry comes back unchanged.
        assertEquals(4, lua_h.lua_absindex(L, -2));
        assertEquals(lua_h.LUA_REGISTRYINDEX(), lua_h.lua_absindex(L, lua_h.LUA_REGISTRYINDEX()));
        lua_h.lua_pushvalue(L, 2);
        assertEquals("123452", stack(L));
        lua_h.lua_remove(L, 1);
        assertEquals("23452", stack(L));
        // insert moves the top value (2) to index 1, then replace pops the top (5) into index 2.
        lua_h.lua_insert(L, 1);
        assertEquals("22345", stack(L));
        lua_h.lua_replace(L, 2);
        assertEquals("2534", stack(L));
        // -3 keeps 4 + 1 - 3 = 2 values. Raising the top to 4 fills the new slots with nil, and
        // index 5 lies above the top.
        lua_h.lua_settop(L, -3);
        assertEquals("25", stack(L));
        lua_h.lua_settop(L, 4);
        assertEquals(LUA_TNIL, lua_h.lua_type(L, 4));
        assertEquals(LUA_TNONE, lua_h.lua_type(L, 5));
        lua_h.lua_settop(L, 0);
        assertEquals(0, lua_h.lua_gettop(L));

        assertEquals(1, lua_h.lua_checkstack(L, 100));
        for (int i = 0; i < 100; i++) {
            lua_h.lua_pushnumber(L, i);
        }
        assertEquals(99, lua_h.lua_tonumberx(L, 100, MemorySegment.NULL));
        // A million slots is refused with 0, while rawcheckstack grows the stack by 10,000 without
        // that check, giving 100 + 10,000 values.
        assertEquals(0, lua_h.lua_checkstack(L, 1_000_000));
        lua_h.lua_rawcheckstack(L, 10_000);
        for (int i = 0; i < 10_000; i++) {
            lua_h.lua_pushnumber(L, i);
        }
        assertEquals(10_100, lua_h.lua_gettop(L));
        lua_h.lua_close(L);
    }
}
