/*
 * luaujava: the native glue between the Java bindings and the Luau VM. See luaujava.h.
 */
#include "luaujava.h"

#include "luacodegen.h"
#include "lstate.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

/*
 * statuses: only the threads whose last call did not end with LUA_OK are kept
 */

typedef struct StatusEntry
{
    lua_State* L;
    int status;
} StatusEntry;

static pthread_mutex_t statuslock = PTHREAD_MUTEX_INITIALIZER;
static StatusEntry* statuses;
static size_t nstatuses;
static size_t sizestatuses;

static void luaW_setstatus(lua_State* L, int status)
{
    pthread_mutex_lock(&statuslock);
    size_t i = 0;
    while (i < nstatuses && statuses[i].L != L)
        i++;
    if (status == LUA_OK)
    {
        if (i < nstatuses)
            statuses[i] = statuses[--nstatuses];
    }
    else if (i < nstatuses)
        statuses[i].status = status;
    else
    {
        if (nstatuses == sizestatuses)
        {
            size_t size = sizestatuses ? sizestatuses * 2 : 16;
            StatusEntry* grown = (StatusEntry*)realloc(statuses, size * sizeof(StatusEntry));
            if (grown == NULL)
            {
                pthread_mutex_unlock(&statuslock);
                return;
            }
            statuses = grown;
            sizestatuses = size;
        }
        statuses[nstatuses].L = L;
        statuses[nstatuses].status = status;
        nstatuses++;
    }
    pthread_mutex_unlock(&statuslock);
}

int luaW_getstatus(lua_State* L)
{
    int status = LUA_OK;
    pthread_mutex_lock(&statuslock);
    for (size_t i = 0; i < nstatuses; i++)
        if (statuses[i].L == L)
            status = statuses[i].status;
    pthread_mutex_unlock(&statuslock);
    return status;
}

/*
 * protection: the arguments and result of one protected call
 */

typedef struct luaW_Call
{
    int i1;
    int i2;
    const char* s;
    void* p1;
    void* p2;
    size_t z;
    size_t* zp;
    int ri;
    const char* rs;
    void* rp;
} luaW_Call;

/* runs f in the running function's frame; an error leaves its value on top */
static int luaW_protect(lua_State* L, Pfunc f, luaW_Call* c)
{
    int status = luaD_pcall(L, f, c, savestack(L, L->top), 0);
    luaW_setstatus(L, status);
    return status;
}

/*
 * VM settings
 */

static int luaW_assertlog(const char* expression, const char* file, int line, const char* function)
{
    fprintf(stderr, "%s(%d): ASSERTION FAILED: %s (in %s)\n", file, line, expression, function);
    fflush(stderr);
    return 0;
}

static int luaW_assertdump(const char* expression, const char* file, int line, const char* function)
{
    luaW_assertlog(expression, file, line, function);
    return 1;
}

void luaW_assertconf_log(void)
{
    luau_asserthandler = luaW_assertlog;
}

void luaW_assertconf_dump(void)
{
    luau_asserthandler = luaW_assertdump;
}

void luaW_setflagsdefault(void)
{
    for (const lua_FFlag* flag = luau_fflags; flag->name; flag++)
        *flag->value = flag->dflt;
}

static void f_codegen_compile(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = luau_codegen_compile(L, c->i1);
}

int luaW_codegen_compile(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    return luaW_protect(L, f_codegen_compile, &c) == LUA_OK ? c.ri : 0;
}

int luaW_isinlined(lua_State* L, int idx)
{
    TValue* o = luaA_toobject(L, idx);
    luaW_setstatus(L, LUA_OK);
    return ttisfunction(o) && !clvalue(o)->isC && (clvalue(o)->p->flags & LPF_INLINABLE) != 0;
}

/*
 * states and threads
 */

/* the allocator of luaW_newstate(NULL) */
static void* luaW_alloc(void* ud, void* ptr, size_t osize, size_t nsize)
{
    (void)ud;
    (void)osize;
    if (nsize == 0)
    {
        free(ptr);
        return NULL;
    }
    return realloc(ptr, nsize);
}

/* a new state or thread may have the address of a closed or collected one: it starts at LUA_OK */
lua_State* luaW_newstate(void* f)
{
    lua_Alloc alloc = luaW_alloc;
    if (f != NULL)
        memcpy(&alloc, &f, sizeof(alloc));
    lua_State* L = lua_newstate(alloc, NULL);
    if (L != NULL)
        luaW_setstatus(L, LUA_OK);
    return L;
}

static void f_newthread(lua_State* L, void* ud)
{
    ((luaW_Call*)ud)->rp = lua_newthread(L);
}

lua_State* luaW_newthread(lua_State* L)
{
    luaW_Call c = {0};
    if (luaW_protect(L, f_newthread, &c) != LUA_OK)
        return NULL;
    luaW_setstatus((lua_State*)c.rp, LUA_OK);
    return (lua_State*)c.rp;
}

static void f_resetthread(lua_State* L, void* ud)
{
    (void)ud;
    lua_resetthread(L);
}

void luaW_resetthread(lua_State* L)
{
    luaW_Call c = {0};
    if (luaW_protect(L, f_resetthread, &c) == LUA_OK)
        L->errfunc = 0; /* the protected call put back the handler that the reset dropped */
}

/*
 * values
 */

static void f_equal(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = lua_equal(L, c->i1, c->i2);
}

int luaW_equal(lua_State* L, int idx1, int idx2)
{
    luaW_Call c = {.i1 = idx1, .i2 = idx2};
    return luaW_protect(L, f_equal, &c) == LUA_OK ? c.ri : 0;
}

static void f_lessthan(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = lua_lessthan(L, c->i1, c->i2);
}

int luaW_lessthan(lua_State* L, int idx1, int idx2)
{
    luaW_Call c = {.i1 = idx1, .i2 = idx2};
    return luaW_protect(L, f_lessthan, &c) == LUA_OK ? c.ri : 0;
}

static void f_tolstring(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rs = lua_tolstring(L, c->i1, c->zp);
}

const char* luaW_tolstring(lua_State* L, int idx, size_t* len)
{
    luaW_Call c = {.i1 = idx, .zp = len};
    return luaW_protect(L, f_tolstring, &c) == LUA_OK ? c.rs : NULL;
}

static void f_objlen(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = lua_objlen(L, c->i1);
}

int luaW_objlen(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    return luaW_protect(L, f_objlen, &c) == LUA_OK ? c.ri : 0;
}

static void f_pushlstring(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_pushlstring(L, c->s, c->z);
}

void luaW_pushlstring(lua_State* L, const char* s, size_t l)
{
    luaW_Call c = {.s = s, .z = l};
    luaW_protect(L, f_pushlstring, &c);
}

static void f_concat(lua_State* L, void* ud)
{
    lua_concat(L, ((luaW_Call*)ud)->i1);
}

void luaW_concat(lua_State* L, int n)
{
    luaW_Call c = {.i1 = n};
    luaW_protect(L, f_concat, &c);
}

/*
 * Java functions: a trampoline closure holds fn and cont in two upvalues after the caller's own,
 * calls them, and raises the value on top when they return LUAW_ERROR
 */

static void* luaW_hiddenupvalue(lua_State* L, int fromlast)
{
    lua_Debug ar;
    lua_getinfo(L, 0, "u", &ar);
    return lua_tolightuserdata(L, lua_upvalueindex(ar.nupvals - fromlast));
}

static int luaW_trampoline(lua_State* L)
{
    void* p = luaW_hiddenupvalue(L, 1);
    lua_CFunction fn;
    memcpy(&fn, &p, sizeof(fn));
    int n = fn(L);
    if (n == LUAW_ERROR)
        lua_error(L);
    return n;
}

static int luaW_trampolinek(lua_State* L, int status)
{
    void* p = luaW_hiddenupvalue(L, 0);
    lua_Continuation cont;
    memcpy(&cont, &p, sizeof(cont));
    int n = cont(L, status);
    if (n == LUAW_ERROR)
        lua_error(L);
    return n;
}

static void f_pushcclosurek(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_pushlightuserdata(L, c->p1);
    lua_pushlightuserdata(L, c->p2);
    lua_pushcclosurek(L, luaW_trampoline, c->s, c->i1 + 2, c->p2 ? luaW_trampolinek : NULL);
}

void luaW_pushcclosurek(lua_State* L, void* fn, const char* debugname, int nup, void* cont)
{
    luaW_Call c = {.p1 = fn, .s = debugname, .i1 = nup, .p2 = cont};
    luaW_protect(L, f_pushcclosurek, &c);
}

static void f_clonefunction(lua_State* L, void* ud)
{
    lua_clonefunction(L, ((luaW_Call*)ud)->i1);
}

void luaW_clonefunction(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    luaW_protect(L, f_clonefunction, &c);
}

static void f_isjavaframe(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_Debug ar;
    if (lua_getinfo(L, c->i1, "f", &ar))
    {
        c->ri = lua_tocfunction(L, -1) == luaW_trampoline;
        lua_pop(L, 1);
    }
}

int luaW_isjavaframe(lua_State* L, int level)
{
    luaW_Call c = {.i1 = level};
    return luaW_protect(L, f_isjavaframe, &c) == LUA_OK ? c.ri : 0;
}

/*
 * userdata and buffers
 */

static void f_newuserdatatagged(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rp = lua_newuserdatatagged(L, c->z, c->i1);
}

void* luaW_newuserdatatagged(lua_State* L, long sz, int tag)
{
    luaW_Call c = {.z = (size_t)sz, .i1 = tag};
    return luaW_protect(L, f_newuserdatatagged, &c) == LUA_OK ? c.rp : NULL;
}

static void f_newuserdatataggedwithmetatable(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rp = lua_newuserdatataggedwithmetatable(L, c->z, c->i1);
}

void* luaW_newuserdatataggedwithmetatable(lua_State* L, long sz, int tag)
{
    luaW_Call c = {.z = (size_t)sz, .i1 = tag};
    return luaW_protect(L, f_newuserdatataggedwithmetatable, &c) == LUA_OK ? c.rp : NULL;
}

static void f_newuserdatadtor(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    void (*dtor)(void*);
    memcpy(&dtor, &c->p1, sizeof(dtor));
    c->rp = lua_newuserdatadtor(L, c->z, dtor);
}

void* luaW_newuserdatadtor(lua_State* L, long sz, void* dtor)
{
    luaW_Call c = {.z = (size_t)sz, .p1 = dtor};
    return luaW_protect(L, f_newuserdatadtor, &c) == LUA_OK ? c.rp : NULL;
}

static void f_newbuffer(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rp = lua_newbuffer(L, c->z);
}

void* luaW_newbuffer(lua_State* L, long sz)
{
    luaW_Call c = {.z = (size_t)sz};
    return luaW_protect(L, f_newbuffer, &c) == LUA_OK ? c.rp : NULL;
}

static void f_setlightuserdataname(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_setlightuserdataname(L, c->i1, c->s);
}

void luaW_setlightuserdataname(lua_State* L, int tag, const char* name)
{
    luaW_Call c = {.i1 = tag, .s = name};
    luaW_protect(L, f_setlightuserdataname, &c);
}

/*
 * tables
 */

static void f_gettable(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = lua_gettable(L, c->i1);
}

int luaW_gettable(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    return luaW_protect(L, f_gettable, &c) == LUA_OK ? c.ri : 0;
}

static void f_getfield(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = lua_getfield(L, c->i1, c->s);
}

int luaW_getfield(lua_State* L, int idx, const char* k)
{
    luaW_Call c = {.i1 = idx, .s = k};
    return luaW_protect(L, f_getfield, &c) == LUA_OK ? c.ri : 0;
}

static void f_createtable(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_createtable(L, c->i1, c->i2);
}

void luaW_createtable(lua_State* L, int narr, int nrec)
{
    luaW_Call c = {.i1 = narr, .i2 = nrec};
    luaW_protect(L, f_createtable, &c);
}

static void f_settable(lua_State* L, void* ud)
{
    lua_settable(L, ((luaW_Call*)ud)->i1);
}

void luaW_settable(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    luaW_protect(L, f_settable, &c);
}

static void f_setfield(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_setfield(L, c->i1, c->s);
}

void luaW_setfield(lua_State* L, int idx, const char* k)
{
    luaW_Call c = {.i1 = idx, .s = k};
    luaW_protect(L, f_setfield, &c);
}

static void f_rawsetfield(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_rawsetfield(L, c->i1, c->s);
}

void luaW_rawsetfield(lua_State* L, int idx, const char* k)
{
    luaW_Call c = {.i1 = idx, .s = k};
    luaW_protect(L, f_rawsetfield, &c);
}

static void f_rawset(lua_State* L, void* ud)
{
    lua_rawset(L, ((luaW_Call*)ud)->i1);
}

void luaW_rawset(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    luaW_protect(L, f_rawset, &c);
}

static void f_rawseti(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_rawseti(L, c->i1, c->i2);
}

void luaW_rawseti(lua_State* L, int idx, int n)
{
    luaW_Call c = {.i1 = idx, .i2 = n};
    luaW_protect(L, f_rawseti, &c);
}

static void f_rawsetptagged(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    lua_rawsetptagged(L, c->i1, c->p1, c->i2);
}

void luaW_rawsetptagged(lua_State* L, int idx, void* p, int tag)
{
    luaW_Call c = {.i1 = idx, .p1 = p, .i2 = tag};
    luaW_protect(L, f_rawsetptagged, &c);
}

static void f_setmetatable(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = lua_setmetatable(L, c->i1);
}

int luaW_setmetatable(lua_State* L, int objindex)
{
    luaW_Call c = {.i1 = objindex};
    return luaW_protect(L, f_setmetatable, &c) == LUA_OK ? c.ri : 0;
}

static void f_next(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = lua_next(L, c->i1);
}

int luaW_next(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    return luaW_protect(L, f_next, &c) == LUA_OK ? c.ri : 0;
}

static void f_cleartable(lua_State* L, void* ud)
{
    lua_cleartable(L, ((luaW_Call*)ud)->i1);
}

void luaW_cleartable(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    luaW_protect(L, f_cleartable, &c);
}

static void f_clonetable(lua_State* L, void* ud)
{
    lua_clonetable(L, ((luaW_Call*)ud)->i1);
}

void luaW_clonetable(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    luaW_protect(L, f_clonetable, &c);
}

/*
 * coroutines
 */

static void f_yield(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = lua_yield(L, c->i1);
}

int luaW_yield(lua_State* L, int nresults)
{
    luaW_Call c = {.i1 = nresults};
    return luaW_protect(L, f_yield, &c) == LUA_OK ? c.ri : 0;
}

static void f_break(lua_State* L, void* ud)
{
    ((luaW_Call*)ud)->ri = lua_break(L);
}

int luaW_break(lua_State* L)
{
    luaW_Call c = {0};
    return luaW_protect(L, f_break, &c) == LUA_OK ? c.ri : 0;
}

static void f_ycall(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    luaD_call(L, restorestack(L, (ptrdiff_t)c->z), c->i1);
    c->z = (size_t)L->errfunc; /* after a yield: the handler of the innermost call that yielded */
}

int luaW_pcallyieldable(lua_State* L, int nargs, int nresults, int errfunc)
{
    if (!lua_isyieldable(L))
    {
        int status = lua_pcall(L, nargs, nresults, errfunc);
        luaW_setstatus(L, status);
        return status;
    }
    /* the call is marked in the caller's frame, so a resumed error finds it and its continuation */
    CallInfo* ci = L->ci;
    ptrdiff_t func = savestack(L, L->top - (nargs + 1));
    ptrdiff_t ef = errfunc ? savestack(L, luaA_toobject(L, errfunc)) : 0;
    ci->flags |= CIST_YPCALL;
    ci->ypoldtop = func;
    ci->ypolderrfunc = L->errfunc;
    luaW_Call c = {.i1 = nresults, .z = (size_t)func};
    int status = luaD_pcall(L, f_ycall, &c, func, ef);
    if (status == LUA_OK && L->status != LUA_OK)
    {
        /* the callee yielded: the innermost handler stays in force until its call ends after a resume */
        L->errfunc = (ptrdiff_t)c.z;
        luaW_setstatus(L, LUA_YIELD);
        return LUA_YIELD;
    }
    ci->flags &= ~CIST_YPCALL;
    if (nresults == LUA_MULTRET && L->top > ci->top)
        ci->top = L->top;
    luaW_setstatus(L, status);
    return status;
}

void luaW_interrupt_preempt_handler(lua_State* L, int gc)
{
    if (gc < 0 && lua_isyieldable(L))
        lua_yield(L, 0);
}

/*
 * the auxiliary library
 */

static void f_newmetatable(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = luaL_newmetatable(L, c->s);
}

int luaLW_newmetatable(lua_State* L, const char* tname)
{
    luaW_Call c = {.s = tname};
    return luaW_protect(L, f_newmetatable, &c) == LUA_OK ? c.ri : 0;
}

static void f_auxtolstring(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rs = luaL_tolstring(L, c->i1, c->zp);
}

const char* luaLW_tolstring(lua_State* L, int idx, size_t* len)
{
    luaW_Call c = {.i1 = idx, .zp = len};
    return luaW_protect(L, f_auxtolstring, &c) == LUA_OK ? c.rs : NULL;
}

static void f_findtable(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rs = luaL_findtable(L, c->i1, c->s, c->i2);
}

const char* luaLW_findtable(lua_State* L, int idx, const char* fname, int szhint)
{
    luaW_Call c = {.i1 = idx, .s = fname, .i2 = szhint};
    return luaW_protect(L, f_findtable, &c) == LUA_OK ? c.rs : NULL;
}

static void f_typename(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rs = luaL_typename(L, c->i1);
}

const char* luaLW_typename(lua_State* L, int idx)
{
    luaW_Call c = {.i1 = idx};
    return luaW_protect(L, f_typename, &c) == LUA_OK ? c.rs : NULL;
}

static void f_typeerror(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    luaL_typeerrorL(L, c->i1, c->s);
}

void luaLW_typeerror(lua_State* L, int narg, const char* tname)
{
    luaW_Call c = {.i1 = narg, .s = tname};
    luaW_protect(L, f_typeerror, &c);
}

static void f_argerror(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    luaL_argerrorL(L, c->i1, c->s);
}

void luaLW_argerror(lua_State* L, int narg, const char* extramsg)
{
    luaW_Call c = {.i1 = narg, .s = extramsg};
    luaW_protect(L, f_argerror, &c);
}

static void f_checkboolean(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->ri = luaL_checkboolean(L, c->i1);
}

int luaLW_checkboolean(lua_State* L, int narg)
{
    luaW_Call c = {.i1 = narg};
    return luaW_protect(L, f_checkboolean, &c) == LUA_OK ? c.ri : 0;
}

static void f_checkudata(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rp = luaL_checkudata(L, c->i1, c->s);
}

void* luaLW_checkudata(lua_State* L, int ud, const char* tname)
{
    luaW_Call c = {.i1 = ud, .s = tname};
    return luaW_protect(L, f_checkudata, &c) == LUA_OK ? c.rp : NULL;
}

static void f_checkudatatagged(lua_State* L, void* ud)
{
    luaW_Call* c = (luaW_Call*)ud;
    c->rp = luaL_checkudatatagged(L, c->i1, c->i2);
}

void* luaLW_checkudatatagged(lua_State* L, int ud, int tag)
{
    luaW_Call c = {.i1 = ud, .i2 = tag};
    return luaW_protect(L, f_checkudatatagged, &c) == LUA_OK ? c.rp : NULL;
}
