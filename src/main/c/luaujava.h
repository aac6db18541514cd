/*
 * luaujava: the native glue between the Java bindings (luaujava_h) and the Luau VM.
 *
 * A Luau error unwinds with longjmp, and nothing may unwind through a Java frame. So each luaW_X
 * and luaLW_X does what lua_X or luaL_X of the same arguments does, but protected: an error raised
 * inside is caught in the same call, its value is left on top of L's stack and its status is
 * recorded for luaW_getstatus(L); success records LUA_OK. On error the return value is 0 or NULL.
 */
#pragma once

#include "lua.h"
#include "lualib.h"

/* what a Java function returns to have the value on top of the stack raised as an error */
#define LUAW_ERROR (-2)

/* from the VM */
void lua_xmove(lua_State* from, lua_State* to, int n);
void lua_xpush(lua_State* from, lua_State* to, int idx);

/* the status recorded by the last luaW_ or luaLW_ call on L */
int luaW_getstatus(lua_State* L);

/* VM settings */
void luaW_setflagsdefault(void);
void luaW_assertconf_log(void);
void luaW_assertconf_dump(void);
int luaW_codegen_compile(lua_State* L, int idx);
int luaW_isinlined(lua_State* L, int idx);

/* states and threads: a NULL f selects a plain realloc/free allocator */
lua_State* luaW_newstate(void* f);
lua_State* luaW_newthread(lua_State* L);
void luaW_resetthread(lua_State* L);

/* values */
int luaW_equal(lua_State* L, int idx1, int idx2);
int luaW_lessthan(lua_State* L, int idx1, int idx2);
const char* luaW_tolstring(lua_State* L, int idx, size_t* len);
int luaW_objlen(lua_State* L, int idx);
void luaW_pushlstring(lua_State* L, const char* s, size_t l);
void luaW_concat(lua_State* L, int n);

/*
 * pushes a closure over nup upvalues that calls fn and, when resumed, cont (may be NULL); fn and
 * cont are lua_CFunction and lua_Continuation, usually Java upcall stubs
 */
void luaW_pushcclosurek(lua_State* L, void* fn, const char* debugname, int nup, void* cont);
void luaW_clonefunction(lua_State* L, int idx);
int luaW_isjavaframe(lua_State* L, int level);

/* userdata and buffers; dtor is a void (*)(void*) */
void* luaW_newuserdatatagged(lua_State* L, long sz, int tag);
void* luaW_newuserdatataggedwithmetatable(lua_State* L, long sz, int tag);
void* luaW_newuserdatadtor(lua_State* L, long sz, void* dtor);
void* luaW_newbuffer(lua_State* L, long sz);
void luaW_setlightuserdataname(lua_State* L, int tag, const char* name);

/* tables */
int luaW_gettable(lua_State* L, int idx);
int luaW_getfield(lua_State* L, int idx, const char* k);
void luaW_createtable(lua_State* L, int narr, int nrec);
void luaW_settable(lua_State* L, int idx);
void luaW_setfield(lua_State* L, int idx, const char* k);
void luaW_rawsetfield(lua_State* L, int idx, const char* k);
void luaW_rawset(lua_State* L, int idx);
void luaW_rawseti(lua_State* L, int idx, int n);
void luaW_rawsetptagged(lua_State* L, int idx, void* p, int tag);
int luaW_setmetatable(lua_State* L, int objindex);
int luaW_next(lua_State* L, int idx);
void luaW_cleartable(lua_State* L, int idx);
void luaW_clonetable(lua_State* L, int idx);

/* coroutines */
int luaW_yield(lua_State* L, int nresults);
int luaW_break(lua_State* L);
int luaW_pcallyieldable(lua_State* L, int nargs, int nresults, int errfunc);
void luaW_interrupt_preempt_handler(lua_State* L, int gc);

/* the auxiliary library */
int luaLW_newmetatable(lua_State* L, const char* tname);
const char* luaLW_tolstring(lua_State* L, int idx, size_t* len);
const char* luaLW_findtable(lua_State* L, int idx, const char* fname, int szhint);
const char* luaLW_typename(lua_State* L, int idx);
void luaLW_typeerror(lua_State* L, int narg, const char* tname);
void luaLW_argerror(lua_State* L, int narg, const char* extramsg);
int luaLW_checkboolean(lua_State* L, int narg);
void* luaLW_checkudata(lua_State* L, int ud, const char* tname);
void* luaLW_checkudatatagged(lua_State* L, int ud, int tag);
