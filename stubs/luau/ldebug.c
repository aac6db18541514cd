/*
 * ldebug.c: a plain stand-in for the Luau VM (error messages and the debug API), because no
 * registry here serves Luau.
 */
#include "lstate.h"

#include <stdio.h>
#include <stdlib.h>

const char* const luaT_typenames[] = {
    "nil", "boolean", "userdata", "number", "integer", "vector", "string", "table", "function", "userdata", "thread", "buffer"};

/*
 * text
 */

const char* luaO_chunkid(char* buf, size_t buflen, const char* source, size_t srclen)
{
    if (*source == '=' || *source == '@')
    {
        /* the name as it is, or its end when too long */
        const char* s = source + 1;
        size_t l = srclen - 1;
        if (l < buflen)
            memcpy(buf, s, l + 1);
        else if (*source == '=')
        {
            memcpy(buf, s, buflen - 1);
            buf[buflen - 1] = '\0';
        }
        else
            snprintf(buf, buflen, "...%s", s + l - (buflen - 4));
    }
    else
    {
        /* [string "first line..."] */
        const char* nl = strchr(source, '\n');
        size_t l = nl ? (size_t)(nl - source) : srclen;
        size_t room = buflen - sizeof("[string \"...\"]");
        int cut = nl != NULL || l > room;
        snprintf(buf, buflen, "[string \"%.*s%s\"]", (int)(l > room ? room : l), source, cut ? "..." : "");
    }
    return buf;
}

const char* luaO_pushvfstring(lua_State* L, const char* fmt, va_list argp)
{
    char buf[256];
    va_list copy;
    va_copy(copy, argp);
    int n = vsnprintf(buf, sizeof(buf), fmt, copy);
    va_end(copy);
    if (n < 0)
        n = 0;
    TString* ts;
    if ((size_t)n < sizeof(buf))
        ts = luaS_newlstr(L, buf, n);
    else
    {
        ts = luaS_newlstr(L, NULL, n);
        vsnprintf(ts->data, n + 1, fmt, argp);
        luaS_rehash(ts);
    }
    luaD_checkstack(L, 1);
    setsvalue(L->top, ts);
    L->top++;
    return getstr(ts);
}

/*
 * lines
 */

int luaG_getline(Proto* p, int pc)
{
    if (p->lineinfo == NULL || pc < 0 || pc >= p->sizecode)
        return -1;
    return p->abslineinfo[pc >> p->linegaplog2] + p->lineinfo[pc];
}

static int currentpc(CallInfo* ci)
{
    Proto* p = clvalue(ci->func)->p;
    int pc = (int)(ci->savedpc - p->code) - 1;
    return pc < 0 ? 0 : pc;
}

int luaG_currentline(CallInfo* ci)
{
    return isLua(ci) ? luaG_getline(clvalue(ci->func)->p, currentpc(ci)) : -1;
}

/*
 * errors
 */

static void callhandler(lua_State* L, void* ud)
{
    (void)ud;
    luaD_call(L, L->top - 2, 1);
}

void luaG_errormsg(lua_State* L)
{
    if (L->errfunc != 0)
    {
        ptrdiff_t ef = L->errfunc;
        if (!ttisfunction(restorestack(L, ef)))
            luaD_throw(L, LUA_ERRERR);
        luaD_checkstack(L, 1);
        setobj(L->top, L->top - 1);
        setobj(L->top - 1, restorestack(L, ef));
        L->top++;
        L->errfunc = 0; /* an error in the handler is not handled again */
        int status = luaD_rawrunprotected(L, callhandler, NULL);
        L->errfunc = ef;
        if (status != LUA_OK)
            luaD_throw(L, LUA_ERRERR);
    }
    luaD_throw(L, LUA_ERRRUN);
}

void luaG_runerror(lua_State* L, const char* fmt, ...)
{
    va_list argp;
    va_start(argp, fmt);
    const char* msg = luaO_pushvfstring(L, fmt, argp);
    va_end(argp);
    CallInfo* ci = L->ci;
    int line = luaG_currentline(ci);
    if (line >= 0)
    {
        char chunk[LUA_IDSIZE];
        TString* source = clvalue(ci->func)->p->source;
        luaO_chunkid(chunk, sizeof(chunk), getstr(source), source->len);
        lua_pushfstringL(L, "%s:%d: %s", chunk, line, msg);
        setobj(L->top - 2, L->top - 1);
        L->top--;
    }
    luaG_errormsg(L);
}

void luaG_typeerror(lua_State* L, const TValue* o, const char* op)
{
    luaG_runerror(L, "attempt to %s a %s value", op, luaT_objtypename(L, o));
}

void luaG_indexerror(lua_State* L, const TValue* o, const TValue* key)
{
    if (ttisstring(key))
        luaG_runerror(L, "attempt to index %s with '%s'", luaT_objtypename(L, o), getstr(tsvalue(key)));
    luaG_runerror(L, "attempt to index %s with %s", luaT_objtypename(L, o), luaT_objtypename(L, key));
}

void luaG_aritherror(lua_State* L, const TValue* p1, const TValue* p2, const char* op)
{
    const char* t1 = luaT_objtypename(L, p1);
    const char* t2 = luaT_objtypename(L, p2);
    if (strcmp(t1, t2) == 0)
        luaG_runerror(L, "attempt to perform arithmetic (%s) on %s", op, t1);
    luaG_runerror(L, "attempt to perform arithmetic (%s) on %s and %s", op, t1, t2);
}

void luaG_concaterror(lua_State* L, const TValue* p1, const TValue* p2)
{
    luaG_runerror(L, "attempt to concatenate %s with %s", luaT_objtypename(L, p1), luaT_objtypename(L, p2));
}

void luaG_ordererror(lua_State* L, const TValue* p1, const TValue* p2, const char* op)
{
    luaG_runerror(L, "attempt to compare %s %s %s", luaT_objtypename(L, p1), op, luaT_objtypename(L, p2));
}

void luaG_readonlyerror(lua_State* L)
{
    luaG_runerror(L, "attempt to modify a readonly table");
}

/*
 * the debug API
 */

static CallInfo* getci(lua_State* L, int level)
{
    if (level < 0 || level >= L->ci - L->base_ci)
        return NULL;
    return L->ci - level;
}

int lua_stackdepth(lua_State* L)
{
    return (int)(L->ci - L->base_ci);
}

int lua_getinfo(lua_State* L, int level, const char* what, lua_Debug* ar)
{
    Closure* f = NULL;
    CallInfo* ci = NULL;
    if (level < 0)
    {
        StkId func = L->top + level;
        if (api_check(L, func >= L->base && ttisfunction(func)))
            f = clvalue(func);
    }
    else if ((ci = getci(L, level)) != NULL)
        f = clvalue(ci->func);
    if (f == NULL)
        return 0;
    Proto* p = f->p;
    for (; *what; what++)
    {
        switch (*what)
        {
        case 's':
            if (f->isC)
            {
                ar->source = "=[C]";
                ar->what = "C";
                ar->linedefined = -1;
                ar->short_src = "[C]";
            }
            else
            {
                ar->source = getstr(p->source);
                ar->what = p->ismain ? "main" : "Lua";
                ar->linedefined = p->linedefined;
                ar->short_src = luaO_chunkid(ar->ssbuf, sizeof(ar->ssbuf), getstr(p->source), p->source->len);
            }
            break;
        case 'l':
            ar->currentline = ci ? luaG_currentline(ci) : -1;
            break;
        case 'u':
            ar->nupvals = f->nupvalues;
            break;
        case 'a':
            ar->isvararg = f->isC ? 1 : (char)p->is_vararg;
            ar->nparams = f->isC ? 0 : p->numparams;
            break;
        case 'n':
            ar->name = f->isC ? f->debugname : (p->debugname ? getstr(p->debugname) : NULL);
            break;
        case 'f':
            luaD_checkstack(L, 1);
            setclvalue(L->top, f);
            L->top++;
            break;
        default:
            return 0;
        }
    }
    return 1;
}

int lua_getargument(lua_State* L, int level, int n)
{
    CallInfo* ci = getci(L, level);
    if (ci == NULL || n < 1)
        return 0;
    const TValue* arg = NULL;
    if (isLua(ci))
    {
        Proto* p = clvalue(ci->func)->p;
        if (n <= p->numparams)
            arg = ci->base + (n - 1);
        else if (p->is_vararg && n <= ci->nargs)
            arg = ci->func + n;
    }
    else if (n <= ci->nargs)
        arg = ci->base + (n - 1);
    if (arg == NULL)
        return 0;
    luaD_checkstack(L, 1);
    setobj(L->top, arg);
    L->top++;
    return 1;
}

/* the n-th local variable live at the frame's instruction */
static LocVar* getlocvar(CallInfo* ci, int n)
{
    if (ci == NULL || !isLua(ci) || n < 1)
        return NULL;
    Proto* p = clvalue(ci->func)->p;
    int pc = currentpc(ci);
    for (int i = 0; i < p->sizelocvars; i++)
    {
        LocVar* v = &p->locvars[i];
        if (v->startpc <= pc && pc < v->endpc && --n == 0)
            return v->varname ? v : NULL;
    }
    return NULL;
}

const char* lua_getlocal(lua_State* L, int level, int n)
{
    CallInfo* ci = getci(L, level);
    LocVar* v = getlocvar(ci, n);
    if (v == NULL)
        return NULL;
    luaD_checkstack(L, 1);
    setobj(L->top, ci->base + v->reg);
    L->top++;
    return getstr(v->varname);
}

const char* lua_setlocal(lua_State* L, int level, int n)
{
    CallInfo* ci = getci(L, level);
    LocVar* v = getlocvar(ci, n);
    if (v != NULL)
        setobj(ci->base + v->reg, L->top - 1);
    L->top--;
    return v ? getstr(v->varname) : NULL;
}

static TValue* upvalue(lua_State* L, int funcindex, int n, const char** name)
{
    TValue* fi = luaA_toobject(L, funcindex);
    if (!ttisfunction(fi))
        return NULL;
    Closure* f = clvalue(fi);
    if (n < 1 || n > f->nupvalues)
        return NULL;
    if (f->isC)
    {
        *name = "";
        return &f->up[n - 1].tv;
    }
    Proto* p = f->p;
    *name = n <= p->sizeupvalues && p->upvalues[n - 1] ? getstr(p->upvalues[n - 1]) : "";
    return f->up[n - 1].ref->v;
}

const char* lua_getupvalue(lua_State* L, int funcindex, int n)
{
    const char* name = NULL;
    TValue* val = upvalue(L, funcindex, n, &name);
    if (val != NULL)
    {
        TValue v = *val;
        luaD_checkstack(L, 1);
        setobj(L->top, &v);
        L->top++;
    }
    return name;
}

const char* lua_setupvalue(lua_State* L, int funcindex, int n)
{
    const char* name = NULL;
    TValue* val = upvalue(L, funcindex, n, &name);
    if (val != NULL && api_check(L, L->top > L->base))
    {
        L->top--;
        setobj(val, L->top);
    }
    return name;
}

const char* lua_debugtrace(lua_State* L)
{
    char* buf = L->global->tracebuf;
    size_t size = sizeof(L->global->tracebuf);
    size_t pos = 0;
    buf[0] = '\0';
    for (CallInfo* ci = L->ci; ci > L->base_ci && pos < size; ci--)
    {
        Closure* f = clvalue(ci->func);
        const char* name = f->isC ? f->debugname : (f->p->debugname ? getstr(f->p->debugname) : NULL);
        int n;
        if (f->isC)
            n = snprintf(buf + pos, size - pos, "[C]");
        else
        {
            char chunk[LUA_IDSIZE];
            luaO_chunkid(chunk, sizeof(chunk), getstr(f->p->source), f->p->source->len);
            n = snprintf(buf + pos, size - pos, "%s:%d", chunk, luaG_currentline(ci));
        }
        pos += n > 0 ? (size_t)n : 0;
        if (pos < size)
        {
            n = name ? snprintf(buf + pos, size - pos, " function %s\n", name) : snprintf(buf + pos, size - pos, "\n");
            pos += n > 0 ? (size_t)n : 0;
        }
    }
    return buf;
}
