/*
 * lapi.c: a plain stand-in for the Luau VM's public C API, because no registry here serves Luau.
 */
#include "lstate.h"

#include <stdio.h>
#include <stdlib.h>

lua_AssertHandler luau_asserthandler = NULL;

int luau_apicheckfailed(const char* expression, const char* file, int line, const char* function)
{
    if (luau_asserthandler && luau_asserthandler(expression, file, line, function))
        abort();
    return 0;
}

/*
 * indices
 */

static Table* getcurrenv(lua_State* L)
{
    if (L->ci == L->base_ci)
        return L->gt;
    return curr_func(L)->env;
}

TValue* luaA_toobject(lua_State* L, int idx)
{
    global_State* g = L->global;
    if (idx > 0)
    {
        TValue* o = L->base + (idx - 1);
        if (!api_check(L, idx <= L->ci->top - L->base) || o >= L->top)
            return (TValue*)luaO_nilobject;
        return o;
    }
    if (idx > LUA_REGISTRYINDEX)
    {
        if (!api_check(L, idx != 0 && -idx <= L->top - L->base))
            return (TValue*)luaO_nilobject;
        return L->top + idx;
    }
    switch (idx)
    {
    case LUA_REGISTRYINDEX:
        return &g->registry;
    case LUA_ENVIRONINDEX:
        sethvalue(&g->pseudotemp, getcurrenv(L));
        return &g->pseudotemp;
    case LUA_GLOBALSINDEX:
        sethvalue(&g->pseudotemp, L->gt);
        return &g->pseudotemp;
    default:
    {
        if (L->ci == L->base_ci)
            return (TValue*)luaO_nilobject;
        Closure* func = curr_func(L);
        idx = LUA_GLOBALSINDEX - idx;
        return func->isC && idx <= func->nupvalues ? &func->up[idx - 1].tv : (TValue*)luaO_nilobject;
    }
    }
}

#define index2addr luaA_toobject

static void pushobj(lua_State* L, const TValue* o)
{
    TValue v = *o;
    if (L->top >= L->stack_last)
        luaD_growstack(L, 1);
    (void)api_check(L, L->top < L->ci->top);
    setobj(L->top, &v);
    L->top++;
}

/* a light userdata value, also the key of lua_rawgetptagged/lua_rawsetptagged */
static TValue lightuserdata(void* p, int tag)
{
    TValue v;
    v.value.p = p;
    v.extra = tag;
    v.tt = LUA_TLIGHTUSERDATA;
    return v;
}

static Table* totable(lua_State* L, int idx)
{
    TValue* t = index2addr(L, idx);
    return api_check(L, ttistable(t)) ? hvalue(t) : NULL;
}

/*
 * states and threads
 */

lua_State* lua_newthread(lua_State* L)
{
    lua_State* L1 = luaE_newthread(L);
    TValue v;
    setthvalue(&v, L1);
    pushobj(L, &v);
    if (L->global->cb.userthread)
        L->global->cb.userthread(L, L1);
    return L1;
}

lua_State* lua_mainthread(lua_State* L)
{
    return L->global->mainthread;
}

void lua_resetthread(lua_State* L)
{
    luaF_close(L, L->stack);
    CallInfo* ci = L->base_ci;
    ci->func = L->stack;
    ci->base = L->base = L->stack + 1;
    ci->top = ci->base + LUA_MINSTACK;
    ci->flags = 0;
    L->ci = ci;
    L->top = ci->base;
    for (StkId o = L->top; o < L->stack + L->stacksize; o++)
        setnilvalue(o);
    L->status = LUA_OK;
    L->nCcalls = 0;
    L->nny = 1;
    L->errfunc = 0;
}

int lua_isthreadreset(lua_State* L)
{
    return L->ci == L->base_ci && L->base == L->top && L->status == LUA_OK;
}

void* lua_getthreaddata(lua_State* L)
{
    return L->userdata;
}

void lua_setthreaddata(lua_State* L, void* data)
{
    L->userdata = data;
}

/*
 * the stack
 */

int lua_absindex(lua_State* L, int idx)
{
    return (idx > 0 || lua_ispseudo(idx)) ? idx : (int)(L->top - L->base) + idx + 1;
}

int lua_gettop(lua_State* L)
{
    return (int)(L->top - L->base);
}

void lua_settop(lua_State* L, int idx)
{
    if (idx >= 0)
    {
        if (!api_check(L, idx <= L->stack_last - L->base))
            return;
        while (L->top < L->base + idx)
            setnilvalue(L->top++);
        L->top = L->base + idx;
    }
    else if (api_check(L, -(idx + 1) <= (L->top - L->base)))
        L->top += idx + 1;
}

void lua_pushvalue(lua_State* L, int idx)
{
    pushobj(L, index2addr(L, idx));
}

void lua_remove(lua_State* L, int idx)
{
    StkId p = index2addr(L, idx);
    if (!api_check(L, p >= L->base && p < L->top))
        return;
    while (++p < L->top)
        setobj(p - 1, p);
    L->top--;
}

void lua_insert(lua_State* L, int idx)
{
    StkId p = index2addr(L, idx);
    if (!api_check(L, p >= L->base && p < L->top))
        return;
    for (StkId q = L->top; q > p; q--)
        setobj(q, q - 1);
    setobj(p, L->top);
}

void lua_replace(lua_State* L, int idx)
{
    if (!api_checknelems(L, 1))
        return;
    if (idx == LUA_ENVIRONINDEX)
    {
        if (api_check(L, L->ci != L->base_ci && ttistable(L->top - 1)))
            curr_func(L)->env = hvalue(L->top - 1);
    }
    else if (idx == LUA_GLOBALSINDEX)
    {
        if (api_check(L, ttistable(L->top - 1)))
            L->gt = hvalue(L->top - 1);
    }
    else
    {
        StkId o = index2addr(L, idx);
        if (api_check(L, o != luaO_nilobject))
            setobj(o, L->top - 1);
    }
    L->top--;
}

int lua_checkstack(lua_State* L, int size)
{
    if (size > LUAI_MAXCSTACK || (L->top - L->base + size) > LUAI_MAXCSTACK)
        return 0;
    if (size > 0)
    {
        luaD_checkstack(L, size);
        if (L->ci->top < L->top + size)
            L->ci->top = L->top + size;
    }
    return 1;
}

void lua_rawcheckstack(lua_State* L, int size)
{
    luaD_checkstack(L, size);
    if (L->ci->top < L->top + size)
        L->ci->top = L->top + size;
}

void lua_xmove(lua_State* from, lua_State* to, int n)
{
    if (from == to || !api_checknelems(from, n) || !api_check(from, from->global == to->global))
        return;
    from->top -= n;
    for (int i = 0; i < n; i++)
        pushobj(to, from->top + i);
}

void lua_xpush(lua_State* from, lua_State* to, int idx)
{
    if (api_check(from, from->global == to->global))
        pushobj(to, index2addr(from, idx));
}

/*
 * access functions
 */

int lua_type(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return o == luaO_nilobject ? LUA_TNONE : ttype(o);
}

const char* lua_typename(lua_State* L, int t)
{
    (void)L;
    return t == LUA_TNONE ? "no value" : luaT_typenames[t];
}

int lua_iscfunction(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttisfunction(o) && clvalue(o)->isC;
}

int lua_isLfunction(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttisfunction(o) && !clvalue(o)->isC;
}

int lua_isnumber(lua_State* L, int idx)
{
    TValue n;
    return luaV_tonumber(index2addr(L, idx), &n) != NULL;
}

int lua_isstring(lua_State* L, int idx)
{
    int t = lua_type(L, idx);
    return t == LUA_TSTRING || t == LUA_TNUMBER;
}

int lua_isuserdata(lua_State* L, int idx)
{
    int t = lua_type(L, idx);
    return t == LUA_TUSERDATA || t == LUA_TLIGHTUSERDATA;
}

int lua_rawequal(lua_State* L, int index1, int index2)
{
    StkId o1 = index2addr(L, index1), o2 = index2addr(L, index2);
    return o1 != luaO_nilobject && o2 != luaO_nilobject && luaV_rawequalobj(o1, o2);
}

int lua_equal(lua_State* L, int index1, int index2)
{
    StkId o1 = index2addr(L, index1), o2 = index2addr(L, index2);
    return o1 != luaO_nilobject && o2 != luaO_nilobject && luaV_equalobj(L, o1, o2);
}

int lua_lessthan(lua_State* L, int index1, int index2)
{
    StkId o1 = index2addr(L, index1), o2 = index2addr(L, index2);
    return o1 != luaO_nilobject && o2 != luaO_nilobject && luaV_lessthan(L, o1, o2);
}

double lua_tonumberx(lua_State* L, int idx, int* isnum)
{
    TValue n;
    const TValue* o = luaV_tonumber(index2addr(L, idx), &n);
    if (isnum)
        *isnum = o != NULL;
    return o ? nvalue(o) : 0;
}

int lua_tointegerx(lua_State* L, int idx, int* isnum)
{
    TValue n;
    const TValue* o = luaV_tonumber(index2addr(L, idx), &n);
    if (isnum)
        *isnum = o != NULL;
    return o ? (int)nvalue(o) : 0;
}

unsigned lua_tounsignedx(lua_State* L, int idx, int* isnum)
{
    TValue n;
    const TValue* o = luaV_tonumber(index2addr(L, idx), &n);
    if (isnum)
        *isnum = o != NULL;
    return o ? (unsigned)(long long)nvalue(o) : 0;
}

/* only a value of the integer type converts */
int64_t lua_tointeger64(lua_State* L, int idx, int* isnum)
{
    StkId o = index2addr(L, idx);
    int isint = ttype(o) == LUA_TINTEGER;
    if (isnum)
        *isnum = isint;
    return isint ? o->value.l : 0;
}

const float* lua_tovector(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttype(o) == LUA_TVECTOR ? o->value.v : NULL;
}

int lua_toboolean(lua_State* L, int idx)
{
    return !l_isfalse(index2addr(L, idx));
}

const char* lua_tolstring(lua_State* L, int idx, size_t* len)
{
    StkId o = index2addr(L, idx);
    if (!ttisstring(o))
    {
        if (o == luaO_nilobject || !luaV_tostring(L, o))
        {
            if (len)
                *len = 0;
            return NULL;
        }
    }
    if (len)
        *len = tsvalue(o)->len;
    return getstr(tsvalue(o));
}

static int atomof(lua_State* L, TString* ts)
{
    if (ts->atom == ATOM_UNDEF && L->global->cb.useratom)
        ts->atom = L->global->cb.useratom(L, getstr(ts), ts->len);
    return ts->atom == ATOM_UNDEF ? -1 : ts->atom;
}

const char* lua_tolstringatom(lua_State* L, int idx, int* len, int* atom)
{
    StkId o = index2addr(L, idx);
    if (!ttisstring(o))
        return NULL;
    TString* ts = tsvalue(o);
    if (len)
        *len = (int)ts->len;
    if (atom)
        *atom = atomof(L, ts);
    return getstr(ts);
}

const char* lua_namecallatom(lua_State* L, int* atom)
{
    TString* s = L->namecall;
    if (s == NULL)
        return NULL;
    if (atom)
        *atom = atomof(L, s);
    return getstr(s);
}

int lua_objlen(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    switch (ttype(o))
    {
    case LUA_TSTRING:
        return (int)tsvalue(o)->len;
    case LUA_TUSERDATA:
        return (int)uvalue(o)->len;
    case LUA_TBUFFER:
        return (int)bufvalue(o)->len;
    case LUA_TTABLE:
        return luaH_getn(hvalue(o));
    default:
        return 0;
    }
}

lua_CFunction lua_tocfunction(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttisfunction(o) && clvalue(o)->isC ? clvalue(o)->f : NULL;
}

void* lua_tolightuserdata(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttype(o) == LUA_TLIGHTUSERDATA ? pvalue(o) : NULL;
}

void* lua_tolightuserdatatagged(lua_State* L, int idx, int tag)
{
    StkId o = index2addr(L, idx);
    return ttype(o) == LUA_TLIGHTUSERDATA && o->extra == tag ? pvalue(o) : NULL;
}

void* lua_touserdata(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    if (ttisuserdata(o))
        return uvalue(o)->data;
    return ttype(o) == LUA_TLIGHTUSERDATA ? pvalue(o) : NULL;
}

void* lua_touserdatatagged(lua_State* L, int idx, int tag)
{
    StkId o = index2addr(L, idx);
    return ttisuserdata(o) && uvalue(o)->tag == tag ? uvalue(o)->data : NULL;
}

int lua_userdatatag(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttisuserdata(o) ? uvalue(o)->tag : -1;
}

int lua_lightuserdatatag(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttype(o) == LUA_TLIGHTUSERDATA ? o->extra : -1;
}

lua_State* lua_tothread(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttisthread(o) ? thvalue(o) : NULL;
}

void* lua_tobuffer(lua_State* L, int idx, int* len)
{
    StkId o = index2addr(L, idx);
    if (ttype(o) != LUA_TBUFFER)
        return NULL;
    if (len)
        *len = (int)bufvalue(o)->len;
    return bufvalue(o)->data;
}

const void* lua_topointer(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    switch (ttype(o))
    {
    case LUA_TUSERDATA:
        return uvalue(o)->data;
    case LUA_TBUFFER:
        return bufvalue(o)->data;
    case LUA_TLIGHTUSERDATA:
        return pvalue(o);
    default:
        return iscollectable(o) ? gcvalue(o) : NULL;
    }
}

/*
 * push functions
 */

void lua_pushnil(lua_State* L)
{
    pushobj(L, luaO_nilobject);
}

void lua_pushnumber(lua_State* L, double n)
{
    TValue v;
    setnvalue(&v, n);
    pushobj(L, &v);
}

void lua_pushinteger(lua_State* L, int n)
{
    lua_pushnumber(L, (double)n);
}

void lua_pushinteger64(lua_State* L, int64_t n)
{
    TValue v;
    v.value.l = n;
    v.tt = LUA_TINTEGER;
    pushobj(L, &v);
}

void lua_pushunsigned(lua_State* L, unsigned u)
{
    lua_pushnumber(L, (double)u);
}

void lua_pushvector(lua_State* L, float x, float y, float z)
{
    TValue v;
    v.value.v[0] = x;
    v.value.v[1] = y;
    v.value.v[2] = z;
    v.tt = LUA_TVECTOR;
    pushobj(L, &v);
}

void lua_pushlstring(lua_State* L, const char* s, size_t len)
{
    TValue v;
    setsvalue(&v, luaS_newlstr(L, s, len));
    pushobj(L, &v);
}

void lua_pushstring(lua_State* L, const char* s)
{
    if (s == NULL)
        lua_pushnil(L);
    else
        lua_pushlstring(L, s, strlen(s));
}

const char* lua_pushvfstring(lua_State* L, const char* fmt, va_list argp)
{
    return luaO_pushvfstring(L, fmt, argp);
}

const char* lua_pushfstringL(lua_State* L, const char* fmt, ...)
{
    va_list argp;
    va_start(argp, fmt);
    const char* ret = luaO_pushvfstring(L, fmt, argp);
    va_end(argp);
    return ret;
}

/* a C closure keeps its own copy of its name */
static char* copyname(lua_State* L, const char* name, uint8_t memcat)
{
    if (name == NULL)
        return NULL;
    size_t l = strlen(name) + 1;
    char* copy = (char*)luaM_realloc(L, NULL, 0, l, memcat);
    memcpy(copy, name, l);
    return copy;
}

void lua_pushcclosurek(lua_State* L, lua_CFunction fn, const char* debugname, int nup, lua_Continuation cont)
{
    if (!api_checknelems(L, nup))
        return;
    Closure* cl = luaF_newCclosure(L, nup, getcurrenv(L));
    cl->f = fn;
    cl->cont = cont;
    cl->debugname = copyname(L, debugname, cl->memcat);
    L->top -= nup;
    for (int i = 0; i < nup; i++)
        setobj(&cl->up[i].tv, L->top + i);
    TValue v;
    setclvalue(&v, cl);
    pushobj(L, &v);
}

void lua_pushboolean(lua_State* L, int b)
{
    TValue v;
    setbvalue(&v, b != 0);
    pushobj(L, &v);
}

int lua_pushthread(lua_State* L)
{
    TValue v;
    setthvalue(&v, L);
    pushobj(L, &v);
    return L->global->mainthread == L;
}

void lua_pushlightuserdatatagged(lua_State* L, void* p, int tag)
{
    if (!api_check(L, tag >= 0 && tag < LUA_LUTAG_LIMIT))
        return;
    TValue v = lightuserdata(p, tag);
    pushobj(L, &v);
}

static void* newudata(lua_State* L, size_t sz, int tag, Table* mt)
{
    Udata* u = luaU_newudata(L, sz, tag);
    u->metatable = mt;
    TValue v;
    setuvalue(&v, u);
    pushobj(L, &v);
    return u->data;
}

void* lua_newuserdatatagged(lua_State* L, size_t sz, int tag)
{
    if (!api_check(L, tag >= 0 && tag < LUA_UTAG_LIMIT))
        return NULL;
    return newudata(L, sz, tag, NULL);
}

void* lua_newuserdatataggedwithmetatable(lua_State* L, size_t sz, int tag)
{
    if (!api_check(L, tag >= 0 && tag < LUA_UTAG_LIMIT))
        return NULL;
    return newudata(L, sz, tag, L->global->udatamt[tag]);
}

void* lua_newuserdatadtor(lua_State* L, size_t sz, void (*dtor)(void*))
{
    void* data = newudata(L, sz, UTAG_IDTOR, NULL);
    uvalue(L->top - 1)->dtor = dtor;
    return data;
}

void* lua_newbuffer(lua_State* L, size_t sz)
{
    Buffer* b = luaB_newbuffer(L, sz);
    TValue v;
    setgcvalue(&v, b, LUA_TBUFFER);
    pushobj(L, &v);
    return b->data;
}

/*
 * get functions
 */

int lua_gettable(lua_State* L, int idx)
{
    StkId t = index2addr(L, idx);
    luaV_gettable(L, t, L->top - 1, L->top - 1);
    return ttype(L->top - 1);
}

int lua_getfield(lua_State* L, int idx, const char* k)
{
    TValue t = *index2addr(L, idx);
    lua_pushstring(L, k);
    luaV_gettable(L, &t, L->top - 1, L->top - 1);
    return ttype(L->top - 1);
}

int lua_rawgetfield(lua_State* L, int idx, const char* k)
{
    Table* t = totable(L, idx);
    lua_pushstring(L, k);
    if (t)
        setobj(L->top - 1, luaH_get(t, L->top - 1));
    else
        setnilvalue(L->top - 1);
    return ttype(L->top - 1);
}

int lua_rawget(lua_State* L, int idx)
{
    Table* t = totable(L, idx);
    if (t)
        setobj(L->top - 1, luaH_get(t, L->top - 1));
    else
        setnilvalue(L->top - 1);
    return ttype(L->top - 1);
}

int lua_rawgeti(lua_State* L, int idx, int n)
{
    Table* t = totable(L, idx);
    pushobj(L, t ? luaH_getnum(t, n) : luaO_nilobject);
    return ttype(L->top - 1);
}

int lua_rawgetptagged(lua_State* L, int idx, void* p, int tag)
{
    Table* t = totable(L, idx);
    TValue k = lightuserdata(p, tag);
    pushobj(L, t ? luaH_get(t, &k) : luaO_nilobject);
    return ttype(L->top - 1);
}

void lua_createtable(lua_State* L, int narray, int nrec)
{
    TValue v;
    sethvalue(&v, luaH_new(L, narray, nrec));
    pushobj(L, &v);
}

void lua_setreadonly(lua_State* L, int idx, int enabled)
{
    Table* t = totable(L, idx);
    if (t && api_check(L, t != hvalue(&L->global->registry)))
        t->readonly = enabled != 0;
}

int lua_getreadonly(lua_State* L, int idx)
{
    Table* t = totable(L, idx);
    return t ? t->readonly : 0;
}

int lua_getmetatable(lua_State* L, int objindex)
{
    Table* mt = luaT_getmetatable(L, index2addr(L, objindex));
    if (mt == NULL)
        return 0;
    TValue v;
    sethvalue(&v, mt);
    pushobj(L, &v);
    return 1;
}

/*
 * set functions
 */

void lua_settable(lua_State* L, int idx)
{
    if (!api_checknelems(L, 2))
        return;
    StkId t = index2addr(L, idx);
    luaV_settable(L, t, L->top - 2, L->top - 1);
    L->top -= 2;
}

void lua_setfield(lua_State* L, int idx, const char* k)
{
    if (!api_checknelems(L, 1))
        return;
    TValue t = *index2addr(L, idx);
    lua_pushstring(L, k);
    luaV_settable(L, &t, L->top - 1, L->top - 2);
    L->top -= 2;
}

void lua_rawsetfield(lua_State* L, int idx, const char* k)
{
    if (!api_checknelems(L, 1))
        return;
    Table* t = totable(L, idx);
    lua_pushstring(L, k);
    if (t)
        luaV_rawset(L, t, L->top - 1, L->top - 2);
    L->top -= 2;
}

void lua_rawset(lua_State* L, int idx)
{
    if (!api_checknelems(L, 2))
        return;
    Table* t = totable(L, idx);
    if (t)
        luaV_rawset(L, t, L->top - 2, L->top - 1);
    L->top -= 2;
}

void lua_rawseti(lua_State* L, int idx, int n)
{
    if (!api_checknelems(L, 1))
        return;
    Table* t = totable(L, idx);
    if (t)
    {
        TValue k;
        setnvalue(&k, n);
        luaV_rawset(L, t, &k, L->top - 1);
    }
    L->top--;
}

void lua_rawsetptagged(lua_State* L, int idx, void* p, int tag)
{
    if (!api_checknelems(L, 1))
        return;
    Table* t = totable(L, idx);
    if (t)
    {
        TValue k = lightuserdata(p, tag);
        luaV_rawset(L, t, &k, L->top - 1);
    }
    L->top--;
}

int lua_setmetatable(lua_State* L, int objindex)
{
    if (!api_checknelems(L, 1))
        return 0;
    StkId obj = index2addr(L, objindex);
    Table* mt = NULL;
    if (!ttisnil(L->top - 1))
    {
        if (!api_check(L, ttistable(L->top - 1)))
            return 0;
        mt = hvalue(L->top - 1);
    }
    switch (ttype(obj))
    {
    case LUA_TTABLE:
        if (hvalue(obj)->readonly)
            luaG_readonlyerror(L);
        hvalue(obj)->metatable = mt;
        break;
    case LUA_TUSERDATA:
        uvalue(obj)->metatable = mt;
        break;
    default:
        if (obj != luaO_nilobject)
            L->global->mt[ttype(obj)] = mt;
        break;
    }
    L->top--;
    return 1;
}

/*
 * calls
 */

void lua_call(lua_State* L, int nargs, int nresults)
{
    if (!api_checknelems(L, nargs + 1))
        return;
    luaD_callny(L, L->top - (nargs + 1), nresults);
    if (nresults == LUA_MULTRET && L->top > L->ci->top)
        L->ci->top = L->top;
}

struct CallS
{
    StkId func;
    int nresults;
};

static void f_call(lua_State* L, void* ud)
{
    struct CallS* c = (struct CallS*)ud;
    luaD_callny(L, c->func, c->nresults);
}

int lua_pcall(lua_State* L, int nargs, int nresults, int errfunc)
{
    if (!api_checknelems(L, nargs + 1))
        return LUA_ERRRUN;
    ptrdiff_t func = 0;
    if (errfunc != 0)
    {
        StkId o = index2addr(L, errfunc);
        func = savestack(L, o);
    }
    struct CallS c;
    c.func = L->top - (nargs + 1);
    c.nresults = nresults;
    int status = luaD_pcall(L, f_call, &c, savestack(L, c.func), func);
    if (nresults == LUA_MULTRET && L->top > L->ci->top)
        L->ci->top = L->top;
    return status;
}

/*
 * garbage collection and memory
 */

int lua_gc(lua_State* L, int what, int data)
{
    global_State* g = L->global;
    int res = 0;
    switch (what)
    {
    case LUA_GCSTOP:
        g->gcrunning = 0;
        break;
    case LUA_GCRESTART:
        g->gcrunning = 1;
        break;
    case LUA_GCCOLLECT:
        luaC_fullgc(L);
        break;
    case LUA_GCCOUNT:
        res = (int)(g->totalbytes >> 10);
        break;
    case LUA_GCCOUNTB:
        res = (int)(g->totalbytes & 1023);
        break;
    case LUA_GCISRUNNING:
        res = g->gcrunning;
        break;
    case LUA_GCSTEP:
        luaC_fullgc(L);
        res = 1; /* every step is a whole cycle here */
        break;
    case LUA_GCSETGOAL:
        res = g->gcgoal;
        g->gcgoal = data;
        break;
    case LUA_GCSETSTEPMUL:
        res = g->gcstepmul;
        g->gcstepmul = data;
        break;
    case LUA_GCSETSTEPSIZE:
        res = g->gcstepsize;
        g->gcstepsize = data;
        break;
    default:
        res = -1;
    }
    return res;
}

void lua_setmemcat(lua_State* L, int category)
{
    if (api_check(L, (unsigned)category < LUA_MEMORY_CATEGORIES))
        L->activememcat = (uint8_t)category;
}

size_t lua_totalbytes(lua_State* L, int category)
{
    if (category < 0)
        return L->global->totalbytes;
    return api_check(L, category < LUA_MEMORY_CATEGORIES) ? L->global->memcatbytes[category] : 0;
}

/*
 * miscellaneous functions
 */

void lua_error(lua_State* L)
{
    (void)api_checknelems(L, 1);
    luaG_errormsg(L);
}

int lua_next(lua_State* L, int idx)
{
    Table* t = totable(L, idx);
    if (t == NULL)
        return 0;
    luaD_checkstack(L, 1);
    int more = luaH_next(L, t, L->top - 1);
    if (more)
        L->top++;
    else
        L->top--;
    return more;
}

int lua_rawiter(lua_State* L, int idx, int iter)
{
    Table* t = totable(L, idx);
    if (t == NULL || iter < 0)
        return -1;
    luaD_checkstack(L, 2);
    int next = luaH_iter(t, iter, L->top, L->top + 1);
    if (next >= 0)
        L->top += 2;
    return next;
}

void lua_concat(lua_State* L, int n)
{
    if (!api_checknelems(L, n))
        return;
    if (n >= 2)
        luaV_concat(L, n);
    else if (n == 0)
        lua_pushlstring(L, "", 0);
}

void lua_setpointerencodekey(lua_State* L, uintptr_t a, uintptr_t b, uintptr_t c, uintptr_t d)
{
    uintptr_t* key = L->global->ptrenckey;
    key[0] = a;
    key[1] = b;
    key[2] = c;
    key[3] = d;
}

uintptr_t lua_encodepointer(lua_State* L, uintptr_t p)
{
    const uintptr_t* key = L->global->ptrenckey;
    return (key[0] * p + key[2]) ^ (key[1] * p + key[3]);
}

void lua_setuserdatatag(lua_State* L, int idx, int tag)
{
    StkId o = index2addr(L, idx);
    if (api_check(L, tag >= 0 && tag < LUA_UTAG_LIMIT) && api_check(L, ttisuserdata(o)))
        uvalue(o)->tag = (uint8_t)tag;
}

void lua_setuserdatadtor(lua_State* L, int tag, lua_Destructor dtor)
{
    if (api_check(L, (unsigned)tag < LUA_UTAG_LIMIT))
        L->global->udatagc[tag] = dtor;
}

void lua_setuserdatametatable(lua_State* L, int tag)
{
    if (!api_check(L, (unsigned)tag < LUA_UTAG_LIMIT) || !api_check(L, L->global->udatamt[tag] == NULL) ||
        !api_check(L, ttistable(L->top - 1)))
        return;
    L->global->udatamt[tag] = hvalue(L->top - 1);
    L->top--;
}

void lua_getuserdatametatable(lua_State* L, int tag)
{
    if (!api_check(L, (unsigned)tag < LUA_UTAG_LIMIT))
        return;
    TValue v;
    if (L->global->udatamt[tag])
        sethvalue(&v, L->global->udatamt[tag]);
    else
        setnilvalue(&v);
    pushobj(L, &v);
}

const char* lua_getuserdataname(lua_State* L, int tag)
{
    if (!api_check(L, (unsigned)tag < LUA_UTAG_LIMIT) || L->global->udatamt[tag] == NULL)
        return NULL;
    const TValue* type = luaH_getstr(L->global->udatamt[tag], L->global->tmname[TM_TYPE]);
    return ttisstring(type) ? getstr(tsvalue(type)) : NULL;
}

void lua_setlightuserdataname(lua_State* L, int tag, const char* name)
{
    if (!api_check(L, (unsigned)tag < LUA_LUTAG_LIMIT) || !api_check(L, L->global->lightuserdataname[tag] == NULL))
        return;
    L->global->lightuserdataname[tag] = luaS_new(L, name);
}

const char* lua_getlightuserdataname(lua_State* L, int tag)
{
    if (!api_check(L, (unsigned)tag < LUA_LUTAG_LIMIT))
        return NULL;
    TString* name = L->global->lightuserdataname[tag];
    return name ? getstr(name) : NULL;
}

void lua_clonefunction(lua_State* L, int idx)
{
    StkId p = index2addr(L, idx);
    if (!api_check(L, ttisfunction(p)))
        return;
    Closure* cl = clvalue(p);
    Closure* ncl = cl->isC ? luaF_newCclosure(L, cl->nupvalues, cl->env) : luaF_newLclosure(L, cl->nupvalues, cl->env, cl->p);
    ncl->f = cl->f;
    ncl->cont = cl->cont;
    ncl->debugname = copyname(L, cl->debugname, ncl->memcat);
    memcpy(ncl->up, cl->up, cl->nupvalues * sizeof(UpvalSlot));
    TValue v;
    setclvalue(&v, ncl);
    pushobj(L, &v);
}

void lua_cleartable(lua_State* L, int idx)
{
    Table* t = totable(L, idx);
    if (t == NULL)
        return;
    if (t->readonly)
        luaG_readonlyerror(L);
    luaH_clear(t);
}

void lua_clonetable(lua_State* L, int idx)
{
    Table* t = totable(L, idx);
    if (t == NULL)
        return;
    TValue v;
    sethvalue(&v, luaH_clone(L, t));
    pushobj(L, &v);
}

int lua_usesexport(lua_State* L, int idx)
{
    StkId o = index2addr(L, idx);
    return ttisfunction(o) && !clvalue(o)->isC && (clvalue(o)->p->flags & LPF_USES_EXPORT) != 0;
}

lua_Callbacks* lua_callbacks(lua_State* L)
{
    return &L->global->cb;
}

/*
 * references: strong ones live in the registry under their number, weak ones beside it
 */

int lua_ref(lua_State* L, int idx)
{
    StkId p = index2addr(L, idx);
    if (ttisnil(p))
        return LUA_REFNIL;
    global_State* g = L->global;
    TValue v = *p;
    int ref = g->nfreerefs > 0 ? g->freerefs[g->nfreerefs - 1] : g->nextref;
    setobj(luaH_setnum(L, hvalue(&g->registry), ref), &v);
    if (g->nfreerefs > 0)
        g->nfreerefs--;
    else
        g->nextref++;
    return ref;
}

int lua_unref(lua_State* L, int ref)
{
    global_State* g = L->global;
    if (ref <= LUA_REFNIL || ref >= g->nextref)
        return 0;
    TValue* slot = (TValue*)luaH_getnum(hvalue(&g->registry), ref);
    if (ttisnil(slot))
        return 0;
    if (g->nfreerefs == g->sizefreerefs)
    {
        int size = g->sizefreerefs ? g->sizefreerefs * 2 : 16;
        g->freerefs = (int*)luaM_realloc(L, g->freerefs, g->sizefreerefs * sizeof(int), size * sizeof(int), 0);
        g->sizefreerefs = size;
    }
    setnilvalue(slot);
    g->freerefs[g->nfreerefs++] = ref;
    return 1;
}

int lua_weakref(lua_State* L, int idx)
{
    StkId p = index2addr(L, idx);
    if (ttisnil(p))
        return LUA_REFNIL;
    global_State* g = L->global;
    TValue v = *p;
    int i = 0;
    while (i < g->sizeweakrefs && g->weakused[i])
        i++;
    if (i == g->sizeweakrefs)
    {
        int size = g->sizeweakrefs ? g->sizeweakrefs * 2 : 16;
        g->weakrefs = (TValue*)luaM_realloc(L, g->weakrefs, g->sizeweakrefs * sizeof(TValue), size * sizeof(TValue), 0);
        g->weakused = (uint8_t*)luaM_realloc(L, g->weakused, g->sizeweakrefs, size, 0);
        memset(g->weakused + g->sizeweakrefs, 0, size - g->sizeweakrefs);
        g->sizeweakrefs = size;
    }
    g->weakused[i] = 1;
    setobj(&g->weakrefs[i], &v);
    return i + 1;
}

int lua_getweakref(lua_State* L, int ref)
{
    global_State* g = L->global;
    int valid = ref >= 1 && ref <= g->sizeweakrefs && g->weakused[ref - 1];
    pushobj(L, valid ? &g->weakrefs[ref - 1] : luaO_nilobject);
    return ttype(L->top - 1);
}

int lua_weakunref(lua_State* L, int ref)
{
    global_State* g = L->global;
    if (ref < 1 || ref > g->sizeweakrefs || !g->weakused[ref - 1])
        return 0;
    g->weakused[ref - 1] = 0;
    setnilvalue(&g->weakrefs[ref - 1]);
    return 1;
}

/* the flags that the stand-in reads */
int FFlag_LuauCoverageSaturate = 1;

const lua_FFlag luau_fflags[] = {
    {"LuauCoverageSaturate", &FFlag_LuauCoverageSaturate, 1},
    {NULL, NULL, 0},
};
