/*
 * lvm.c: a plain stand-in for the Luau VM (metamethods, the interpreter of a subset of Luau's
 * bytecode, and luau_load), because no registry here serves Luau.
 */
#include "lstate.h"
#include "luacodegen.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>

enum LuauOpcode
{
    LOP_NOP = 0,
    LOP_BREAK = 1,
    LOP_LOADNIL = 2,
    LOP_LOADB = 3,
    LOP_LOADN = 4,
    LOP_LOADK = 5,
    LOP_MOVE = 6,
    LOP_GETGLOBAL = 7,
    LOP_SETGLOBAL = 8,
    LOP_GETUPVAL = 9,
    LOP_SETUPVAL = 10,
    LOP_CLOSEUPVALS = 11,
    LOP_GETIMPORT = 12,
    LOP_GETTABLE = 13,
    LOP_SETTABLE = 14,
    LOP_GETTABLEKS = 15,
    LOP_SETTABLEKS = 16,
    LOP_NEWCLOSURE = 19,
    LOP_NAMECALL = 20,
    LOP_CALL = 21,
    LOP_RETURN = 22,
    LOP_JUMP = 23,
    LOP_JUMPBACK = 24,
    LOP_JUMPIF = 25,
    LOP_JUMPIFNOT = 26,
    LOP_JUMPIFEQ = 27,
    LOP_JUMPIFLE = 28,
    LOP_JUMPIFLT = 29,
    LOP_JUMPIFNOTEQ = 30,
    LOP_JUMPIFNOTLE = 31,
    LOP_JUMPIFNOTLT = 32,
    LOP_ADD = 33,
    LOP_POW = 38,
    LOP_ADDK = 39,
    LOP_POWK = 44,
    LOP_AND = 45,
    LOP_OR = 46,
    LOP_CONCAT = 49,
    LOP_NOT = 50,
    LOP_MINUS = 51,
    LOP_LENGTH = 52,
    LOP_NEWTABLE = 53,
    LOP_FASTCALL3 = 60,
    LOP_GETVARARGS = 63,
    LOP_DUPCLOSURE = 64,
    LOP_PREPVARARGS = 65,
    LOP_LOADKX = 66,
    LOP_JUMPX = 67,
    LOP_FASTCALL = 68,
    LOP_COVERAGE = 69,
    LOP_CAPTURE = 70,
    LOP_FASTCALL1 = 73,
    LOP_FASTCALL2 = 74,
    LOP_FASTCALL2K = 75,
};

#define INSN_OP(i) ((i) & 0xff)
#define INSN_A(i) (((i) >> 8) & 0xff)
#define INSN_B(i) (((i) >> 16) & 0xff)
#define INSN_C(i) (((i) >> 24) & 0xff)
#define INSN_D(i) ((int32_t)(i) >> 16)
#define INSN_E(i) ((int32_t)(i) >> 8)

/*
 * conversions
 */

const TValue* luaV_tonumber(const TValue* obj, TValue* n)
{
    if (ttisnumber(obj))
        return obj;
    if (ttype(obj) == LUA_TINTEGER)
    {
        setnvalue(n, (double)obj->value.l);
        return n;
    }
    if (ttisstring(obj))
    {
        const char* s = getstr(tsvalue(obj));
        char* end;
        double d = strtod(s, &end);
        if (end == s)
            return NULL;
        while (*end == ' ' || (*end >= '\t' && *end <= '\r'))
            end++;
        if (end != s + tsvalue(obj)->len)
            return NULL;
        setnvalue(n, d);
        return n;
    }
    return NULL;
}

/*
 * the shortest digits that read back as the same number, then the point: plain notation when
 * dot (the point's place after the first digit) is from -5 to 21, else scientific
 */
static int num2str(char* buf, double n)
{
    if (isinf(n) || isnan(n))
        return snprintf(buf, 32, "%s", isnan(n) ? "nan" : n > 0 ? "inf" : "-inf");
    if (n == 0)
        return snprintf(buf, 32, "%s", signbit(n) ? "-0" : "0");
    char e[32];
    for (int prec = 0; prec < 17; prec++)
    {
        snprintf(e, sizeof(e), "%.*e", prec, n);
        if (strtod(e, NULL) == n)
            break;
    }
    /* e is [-]d[.ddd]e[+-]x */
    char digits[20];
    int nd = 0;
    char* p = e + (n < 0);
    for (; *p != 'e'; p++)
        if (*p != '.')
            digits[nd++] = *p;
    while (nd > 1 && digits[nd - 1] == '0')
        nd--;
    int dot = atoi(p + 1) + 1;
    char* out = buf;
    if (n < 0)
        *out++ = '-';
    if (dot < -5 || dot > 21)
    {
        *out++ = digits[0];
        if (nd > 1)
            *out++ = '.';
        memcpy(out, digits + 1, nd - 1);
        out += nd - 1;
        out += sprintf(out, "e%+03d", dot - 1);
    }
    else if (dot <= 0)
        out += sprintf(out, "0.%.*s%.*s", -dot, "00000", nd, digits);
    else
    {
        for (int i = 0; i < dot || i < nd; i++)
        {
            if (i == dot)
                *out++ = '.';
            *out++ = i < nd ? digits[i] : '0';
        }
        *out = '\0';
    }
    return (int)(out - buf);
}

int luaV_tostring(lua_State* L, StkId obj)
{
    char buf[32];
    int len;
    if (ttisnumber(obj))
        len = num2str(buf, nvalue(obj));
    else if (ttype(obj) == LUA_TINTEGER)
        len = snprintf(buf, sizeof(buf), "%lld", (long long)obj->value.l);
    else
        return ttisstring(obj);
    setsvalue(obj, luaS_newlstr(L, buf, len));
    return 1;
}

/*
 * metamethods
 */

Table* luaT_getmetatable(lua_State* L, const TValue* o)
{
    switch (ttype(o))
    {
    case LUA_TTABLE:
        return hvalue(o)->metatable;
    case LUA_TUSERDATA:
        return uvalue(o)->metatable;
    default:
        return L->global->mt[ttype(o)];
    }
}

const TValue* luaT_gettmbyobj(lua_State* L, const TValue* o, TMS event)
{
    Table* mt = luaT_getmetatable(L, o);
    return mt ? luaH_getstr(mt, L->global->tmname[event]) : luaO_nilobject;
}

const char* luaT_objtypename(lua_State* L, const TValue* o)
{
    if (ttisuserdata(o) || ttistable(o))
    {
        const TValue* type = luaT_gettmbyobj(L, o, TM_TYPE);
        if (ttisstring(type))
            return getstr(tsvalue(type));
    }
    return luaT_typenames[ttype(o)];
}

/* calls f(p1, p2) and stores its result at res, when res is given */
static void callTMres(lua_State* L, StkId res, const TValue* f, const TValue* p1, const TValue* p2)
{
    ptrdiff_t result = res ? savestack(L, res) : 0;
    TValue tf = *f, t1 = *p1, t2 = *p2;
    luaD_checkstack(L, 3);
    setobj(L->top, &tf);
    setobj(L->top + 1, &t1);
    setobj(L->top + 2, &t2);
    L->top += 3;
    luaD_callny(L, L->top - 3, 1);
    L->top--;
    if (res)
        setobj(restorestack(L, result), L->top);
}

static int callTMbool(lua_State* L, const TValue* f, const TValue* p1, const TValue* p2)
{
    callTMres(L, NULL, f, p1, p2);
    return !l_isfalse(L->top);
}

/*
 * tables
 */

void luaV_rawset(lua_State* L, Table* t, const TValue* key, const TValue* val)
{
    if (t->readonly)
        luaG_readonlyerror(L);
    TValue v = *val;
    setobj(luaH_set(L, t, key), &v);
}

void luaV_gettable(lua_State* L, const TValue* t, TValue* key, StkId val)
{
    TValue tv = *t, kv = *key;
    ptrdiff_t vr = savestack(L, val);
    for (int loop = 0; loop < MAXTAGLOOP; loop++)
    {
        const TValue* tm;
        if (ttistable(&tv))
        {
            Table* h = hvalue(&tv);
            const TValue* res = luaH_get(h, &kv);
            if (!ttisnil(res) || h->metatable == NULL || ttisnil(tm = luaH_getstr(h->metatable, L->global->tmname[TM_INDEX])))
            {
                setobj(restorestack(L, vr), res);
                return;
            }
        }
        else if (ttisnil(tm = luaT_gettmbyobj(L, &tv, TM_INDEX)))
            luaG_indexerror(L, &tv, &kv);
        if (ttisfunction(tm))
        {
            callTMres(L, restorestack(L, vr), tm, &tv, &kv);
            return;
        }
        tv = *tm;
    }
    luaG_runerror(L, "'__index' chain too long; possible loop");
}

void luaV_settable(lua_State* L, const TValue* t, TValue* key, StkId val)
{
    TValue tv = *t, kv = *key, vv = *val;
    for (int loop = 0; loop < MAXTAGLOOP; loop++)
    {
        const TValue* tm;
        if (ttistable(&tv))
        {
            Table* h = hvalue(&tv);
            if (!ttisnil(luaH_get(h, &kv)) || h->metatable == NULL ||
                ttisnil(tm = luaH_getstr(h->metatable, L->global->tmname[TM_NEWINDEX])))
            {
                luaV_rawset(L, h, &kv, &vv);
                return;
            }
        }
        else if (ttisnil(tm = luaT_gettmbyobj(L, &tv, TM_NEWINDEX)))
            luaG_indexerror(L, &tv, &kv);
        if (ttisfunction(tm))
        {
            TValue tf = *tm;
            luaD_checkstack(L, 4);
            setobj(L->top, &tf);
            setobj(L->top + 1, &tv);
            setobj(L->top + 2, &kv);
            setobj(L->top + 3, &vv);
            L->top += 4;
            luaD_callny(L, L->top - 4, 0);
            return;
        }
        tv = *tm;
    }
    luaG_runerror(L, "'__newindex' chain too long; possible loop");
}

/*
 * comparisons
 */

int luaV_rawequalobj(const TValue* t1, const TValue* t2)
{
    if (ttype(t1) != ttype(t2))
        return 0;
    switch (ttype(t1))
    {
    case LUA_TNIL:
        return 1;
    case LUA_TNUMBER:
        return nvalue(t1) == nvalue(t2);
    case LUA_TBOOLEAN:
        return bvalue(t1) == bvalue(t2);
    case LUA_TLIGHTUSERDATA:
        return pvalue(t1) == pvalue(t2) && t1->extra == t2->extra;
    case LUA_TINTEGER:
        return t1->value.l == t2->value.l;
    case LUA_TVECTOR:
        return t1->value.v[0] == t2->value.v[0] && t1->value.v[1] == t2->value.v[1] && t1->value.v[2] == t2->value.v[2];
    case LUA_TSTRING:
        return luaS_eq(tsvalue(t1), tsvalue(t2));
    default:
        return gcvalue(t1) == gcvalue(t2);
    }
}

int luaV_equalobj(lua_State* L, const TValue* t1, const TValue* t2)
{
    if (luaV_rawequalobj(t1, t2))
        return 1;
    if (ttype(t1) != ttype(t2) || (!ttistable(t1) && !ttisuserdata(t1)))
        return 0;
    const TValue* tm = luaT_gettmbyobj(L, t1, TM_EQ);
    if (ttisnil(tm))
        tm = luaT_gettmbyobj(L, t2, TM_EQ);
    if (ttisnil(tm))
        return 0;
    return callTMbool(L, tm, t1, t2);
}

static int l_strcmp(const TString* ls, const TString* rs)
{
    size_t n = ls->len < rs->len ? ls->len : rs->len;
    int c = memcmp(getstr(ls), getstr(rs), n);
    if (c != 0)
        return c;
    return ls->len < rs->len ? -1 : (ls->len > rs->len);
}

/* -1 when neither operand has the metamethod, else its result */
static int call_orderTM(lua_State* L, const TValue* p1, const TValue* p2, TMS event)
{
    const TValue* tm1 = luaT_gettmbyobj(L, p1, event);
    if (ttisnil(tm1))
        return -1;
    if (!luaV_rawequalobj(tm1, luaT_gettmbyobj(L, p2, event)))
        return -1;
    return callTMbool(L, tm1, p1, p2);
}

int luaV_lessthan(lua_State* L, const TValue* l, const TValue* r)
{
    if (ttype(l) == ttype(r))
    {
        if (ttisnumber(l))
            return nvalue(l) < nvalue(r);
        if (ttype(l) == LUA_TINTEGER)
            return l->value.l < r->value.l;
        if (ttisstring(l))
            return l_strcmp(tsvalue(l), tsvalue(r)) < 0;
        int res = call_orderTM(L, l, r, TM_LT);
        if (res >= 0)
            return res;
    }
    luaG_ordererror(L, l, r, "<");
    return 0;
}

int luaV_lessequal(lua_State* L, const TValue* l, const TValue* r)
{
    if (ttype(l) == ttype(r))
    {
        if (ttisnumber(l))
            return nvalue(l) <= nvalue(r);
        if (ttype(l) == LUA_TINTEGER)
            return l->value.l <= r->value.l;
        if (ttisstring(l))
            return l_strcmp(tsvalue(l), tsvalue(r)) <= 0;
        int res = call_orderTM(L, l, r, TM_LE);
        if (res >= 0)
            return res;
        res = call_orderTM(L, r, l, TM_LT);
        if (res >= 0)
            return !res;
    }
    luaG_ordererror(L, l, r, "<=");
    return 0;
}

/*
 * arithmetic, length and concatenation
 */

/* the operations in opcode order, by their event names */
static const char* const arithnames[] = {"add", "sub", "mul", "div", "mod", "pow"};

static double arith(int op, double a, double b)
{
    switch (op)
    {
    case 0:
        return a + b;
    case 1:
        return a - b;
    case 2:
        return a * b;
    case 3:
        return a / b;
    case 4:
        return a - floor(a / b) * b;
    default:
        return pow(a, b);
    }
}

static void luaV_arith(lua_State* L, StkId ra, const TValue* rb, const TValue* rc, int op)
{
    TValue tb, tc;
    const TValue *b = luaV_tonumber(rb, &tb), *c = luaV_tonumber(rc, &tc);
    if (b == NULL || c == NULL)
        luaG_aritherror(L, rb, rc, arithnames[op]);
    setnvalue(ra, arith(op, nvalue(b), nvalue(c)));
}

static void luaV_dolen(lua_State* L, StkId ra, const TValue* rb)
{
    const TValue* tm = luaT_gettmbyobj(L, rb, TM_LEN);
    if (!ttisnil(tm))
        callTMres(L, ra, tm, rb, luaO_nilobject);
    else if (ttisstring(rb))
        setnvalue(ra, (double)tsvalue(rb)->len);
    else if (ttistable(rb))
        setnvalue(ra, luaH_getn(hvalue(rb)));
    else
        luaG_typeerror(L, rb, "get length of");
}

static int tostringable(const TValue* o)
{
    return ttisstring(o) || ttisnumber(o) || ttype(o) == LUA_TINTEGER;
}

/* concatenates the total values at the top into the lowest of them */
void luaV_concat(lua_State* L, int total)
{
    do
    {
        StkId top = L->top;
        int n = 2;
        if (!tostringable(top - 2) || !tostringable(top - 1))
        {
            const TValue* tm = luaT_gettmbyobj(L, top - 2, TM_CONCAT);
            if (ttisnil(tm))
                tm = luaT_gettmbyobj(L, top - 1, TM_CONCAT);
            if (ttisnil(tm))
                luaG_concaterror(L, top - 2, top - 1);
            callTMres(L, top - 2, tm, top - 2, top - 1);
        }
        else
        {
            luaV_tostring(L, top - 1);
            size_t tl = tsvalue(top - 1)->len;
            for (n = 1; n < total && tostringable(top - n - 1); n++)
            {
                luaV_tostring(L, top - n - 1);
                tl += tsvalue(top - n - 1)->len;
            }
            TString* ts = luaS_newlstr(L, NULL, tl);
            size_t pos = 0;
            for (int i = n; i > 0; i--)
            {
                TString* s = tsvalue(top - i);
                memcpy(ts->data + pos, getstr(s), s->len);
                pos += s->len;
            }
            luaS_rehash(ts);
            setsvalue(top - n, ts);
        }
        total -= n - 1;
        L->top -= n - 1;
    } while (total > 1);
}

/*
 * the interpreter
 */

static Closure* newclosure(lua_State* L, Closure* cl, Proto* p, StkId base, const Instruction** pc)
{
    Closure* ncl = luaF_newLclosure(L, p->nups, cl->env, p);
    for (int i = 0; i < p->nups; i++)
    {
        Instruction c = *(*pc)++;
        int reg = INSN_B(c);
        switch (INSN_A(c))
        {
        case 0: /* a copy of the register's value */
        {
            UpVal* uv = (UpVal*)luaC_newobj(L, sizeof(UpVal), LUA_TUPVAL);
            setobj(&uv->value, base + reg);
            uv->v = &uv->value;
            ncl->up[i].ref = uv;
            break;
        }
        case 1: /* a reference to the register */
            ncl->up[i].ref = luaF_findupval(L, base + reg);
            break;
        default: /* an upvalue of the enclosing closure */
            ncl->up[i].ref = cl->up[reg].ref;
            break;
        }
    }
    return ncl;
}

static void debugbreak(lua_State* L)
{
    void (*cb)(lua_State*, lua_Debug*) = L->global->cb.debugbreak;
    if (cb)
    {
        lua_Debug ar;
        lua_getinfo(L, 0, "sln", &ar);
        cb(L, &ar);
    }
}

#define Protect(x) \
    { \
        ci->savedpc = pc; \
        x; \
        base = ci->base; \
    }

#define VM_INTERRUPT() \
    { \
        void (*interrupt)(lua_State*, int) = L->global->cb.interrupt; \
        if (interrupt) \
        { \
            ci->savedpc = pc; \
            interrupt(L, -1); \
            if (L->status != LUA_OK) \
                return; \
            base = ci->base; \
        } \
    }

void luaV_execute(lua_State* L)
{
    CallInfo* ci;
    Closure* cl;
    StkId base;
    TValue* k;
    const Instruction* pc;

reentry:
    ci = L->ci;
    cl = clvalue(ci->func);
    base = ci->base;
    k = cl->p->k;
    pc = ci->savedpc;
    /* after a call with a fixed result count, the stack top is the frame's own again */
    if (pc == cl->p->code || INSN_OP(pc[-1]) != LOP_CALL || INSN_C(pc[-1]) != 0)
        L->top = ci->top;

    for (;;)
    {
        const Instruction* ip = pc++;
        Instruction insn = *ip;
        StkId ra = base + INSN_A(insn);
        int op = INSN_OP(insn);
        switch (op)
        {
        case LOP_NOP:
        case LOP_PREPVARARGS:
        case LOP_FASTCALL:
        case LOP_FASTCALL1:
        case LOP_CAPTURE:
            break;
        case LOP_FASTCALL2:
        case LOP_FASTCALL2K:
        case LOP_FASTCALL3:
            pc++;
            break;
        case LOP_BREAK:
            Protect(debugbreak(L));
            if (L->status != LUA_OK)
                return;
            break;
        case LOP_LOADNIL:
            setnilvalue(ra);
            break;
        case LOP_LOADB:
            setbvalue(ra, INSN_B(insn));
            pc += INSN_C(insn);
            break;
        case LOP_LOADN:
            setnvalue(ra, INSN_D(insn));
            break;
        case LOP_LOADK:
            setobj(ra, k + INSN_D(insn));
            break;
        case LOP_LOADKX:
            setobj(ra, k + *pc++);
            break;
        case LOP_MOVE:
            setobj(ra, base + INSN_B(insn));
            break;
        case LOP_GETGLOBAL:
        case LOP_SETGLOBAL:
        {
            TValue env;
            sethvalue(&env, cl->env);
            TValue* key = k + *pc++;
            if (op == LOP_GETGLOBAL)
                Protect(luaV_gettable(L, &env, key, ra)) else Protect(luaV_settable(L, &env, key, ra));
            break;
        }
        case LOP_GETUPVAL:
            setobj(ra, cl->up[INSN_B(insn)].ref->v);
            break;
        case LOP_SETUPVAL:
            setobj(cl->up[INSN_B(insn)].ref->v, ra);
            break;
        case LOP_CLOSEUPVALS:
            luaF_close(L, ra);
            break;
        case LOP_GETIMPORT:
        {
            uint32_t id = *pc++;
            int count = (int)(id >> 30);
            TValue env;
            sethvalue(&env, cl->env);
            setobj(ra, &env);
            for (int i = 0; i < count; i++)
            {
                int kidx = (int)(id >> (20 - 10 * i)) & 1023;
                Protect(luaV_gettable(L, base + INSN_A(insn), k + kidx, base + INSN_A(insn)));
            }
            break;
        }
        case LOP_GETTABLE:
            Protect(luaV_gettable(L, base + INSN_B(insn), base + INSN_C(insn), ra));
            break;
        case LOP_SETTABLE:
            Protect(luaV_settable(L, base + INSN_B(insn), base + INSN_C(insn), ra));
            break;
        case LOP_GETTABLEKS:
            Protect(luaV_gettable(L, base + INSN_B(insn), k + *pc++, ra));
            break;
        case LOP_SETTABLEKS:
            Protect(luaV_settable(L, base + INSN_B(insn), k + *pc++, ra));
            break;
        case LOP_NEWCLOSURE:
        case LOP_DUPCLOSURE:
        {
            Proto* p = op == LOP_NEWCLOSURE ? cl->p->p[INSN_D(insn)] : ptvalue(k + INSN_D(insn));
            ci->savedpc = pc;
            Closure* ncl = newclosure(L, cl, p, base, &pc);
            setclvalue(ra, ncl);
            break;
        }
        case LOP_NAMECALL:
        {
            TValue self = *(base + INSN_B(insn));
            TValue* key = k + *pc++;
            setobj(ra + 1, &self);
            if (ttistable(&self))
            {
                const TValue* v = luaH_get(hvalue(&self), key);
                if (!ttisnil(v))
                {
                    setobj(ra, v);
                    break;
                }
            }
            const TValue* tm = luaT_gettmbyobj(L, &self, TM_NAMECALL);
            if (ttisfunction(tm))
            {
                setobj(ra, tm);
                L->namecall = tsvalue(key);
            }
            else
                Protect(luaV_gettable(L, &self, key, ra));
            break;
        }
        case LOP_CALL:
        {
            int nparams = INSN_B(insn) - 1;
            int nresults = INSN_C(insn) - 1;
            if (nparams >= 0)
                L->top = ra + 1 + nparams;
            ci->savedpc = pc;
            int r = luaD_precall(L, ra, nresults);
            if (r == PCRLUA)
            {
                void (*interrupt)(lua_State*, int) = L->global->cb.interrupt;
                if (interrupt)
                {
                    interrupt(L, -1);
                    if (L->status != LUA_OK)
                        return;
                }
                goto reentry;
            }
            if (r == PCRYIELD)
                return;
            base = ci->base;
            if (nresults >= 0)
                L->top = ci->top;
            break;
        }
        case LOP_RETURN:
        {
            int n = INSN_B(insn) - 1;
            if (n < 0)
                n = (int)(L->top - ra);
            luaF_close(L, base);
            L->top = ra + n;
            int fresh = ci->flags & CIST_FRESH;
            luaD_poscall(L, ra);
            if (fresh)
                return;
            goto reentry;
        }
        case LOP_JUMP:
            pc = ip + 1 + INSN_D(insn);
            break;
        case LOP_JUMPBACK:
            pc = ip + 1 + INSN_D(insn);
            VM_INTERRUPT();
            break;
        case LOP_JUMPX:
            pc = ip + 1 + INSN_E(insn);
            VM_INTERRUPT();
            break;
        case LOP_JUMPIF:
            if (!l_isfalse(ra))
                pc = ip + 1 + INSN_D(insn);
            break;
        case LOP_JUMPIFNOT:
            if (l_isfalse(ra))
                pc = ip + 1 + INSN_D(insn);
            break;
        case LOP_JUMPIFEQ:
        case LOP_JUMPIFLE:
        case LOP_JUMPIFLT:
        case LOP_JUMPIFNOTEQ:
        case LOP_JUMPIFNOTLE:
        case LOP_JUMPIFNOTLT:
        {
            StkId rb = base + *pc++;
            int res;
            int cmp = (op - LOP_JUMPIFEQ) % 3;
            if (cmp == 0)
                Protect(res = luaV_equalobj(L, ra, rb)) else if (cmp == 1) Protect(res = luaV_lessequal(L, ra, rb)) else Protect(res = luaV_lessthan(L, ra, rb));
            if (res == (op < LOP_JUMPIFNOTEQ))
                pc = ip + 1 + INSN_D(insn);
            break;
        }
        case LOP_AND:
        {
            StkId rb = base + INSN_B(insn);
            setobj(ra, l_isfalse(rb) ? rb : base + INSN_C(insn));
            break;
        }
        case LOP_OR:
        {
            StkId rb = base + INSN_B(insn);
            setobj(ra, l_isfalse(rb) ? base + INSN_C(insn) : rb);
            break;
        }
        case LOP_CONCAT:
        {
            int b = INSN_B(insn), c = INSN_C(insn);
            L->top = base + c + 1;
            Protect(luaV_concat(L, c - b + 1));
            setobj(base + INSN_A(insn), base + b);
            L->top = ci->top;
            break;
        }
        case LOP_NOT:
            setbvalue(ra, l_isfalse(base + INSN_B(insn)));
            break;
        case LOP_MINUS:
        {
            TValue t;
            const TValue* rb = base + INSN_B(insn);
            const TValue* n = luaV_tonumber(rb, &t);
            if (n == NULL)
                Protect(luaG_aritherror(L, rb, rb, "unm"));
            setnvalue(ra, -nvalue(n));
            break;
        }
        case LOP_LENGTH:
            Protect(luaV_dolen(L, ra, base + INSN_B(insn)));
            break;
        case LOP_NEWTABLE:
        {
            int b = INSN_B(insn);
            sethvalue(ra, luaH_new(L, (int)*pc++, b == 0 ? 0 : 1 << (b - 1)));
            break;
        }
        case LOP_GETVARARGS:
        {
            int n = INSN_B(insn) - 1;
            int nvar = ci->nargs - cl->p->numparams;
            if (nvar < 0)
                nvar = 0;
            if (n < 0)
            {
                n = nvar;
                Protect(luaD_checkstack(L, n));
                ra = base + INSN_A(insn);
                L->top = ra + n;
            }
            for (int j = 0; j < n; j++)
            {
                if (j < nvar)
                    setobj(ra + j, base - nvar + j);
                else
                    setnilvalue(ra + j);
            }
            break;
        }
        case LOP_COVERAGE:
        {
            /* the count saturates, or wraps when the flag is off */
            int hits = INSN_E(insn);
            if (hits < (1 << 23) - 1 || !FFlag_LuauCoverageSaturate)
                *(Instruction*)ip = (insn & 0xff) | ((Instruction)((hits + 1) & ((1 << 23) - 1)) << 8);
            break;
        }
        default:
            if (op >= LOP_ADD && op <= LOP_POWK)
            {
                const TValue* rb = base + INSN_B(insn);
                const TValue* rc = op >= LOP_ADDK ? k + INSN_C(insn) : base + INSN_C(insn);
                int aop = op >= LOP_ADDK ? op - LOP_ADDK : op - LOP_ADD;
                if (ttisnumber(rb) && ttisnumber(rc))
                    setnvalue(ra, arith(aop, nvalue(rb), nvalue(rc)));
                else
                    Protect(luaV_arith(L, ra, rb, rc, aop));
                break;
            }
            Protect(luaG_runerror(L, "unsupported opcode %d", op));
        }
    }
}

/*
 * loading bytecode
 */

typedef struct LoadState
{
    const uint8_t* data;
    size_t size;
    size_t pos;
    int bad;
} LoadState;

static uint8_t rd_u8(LoadState* S)
{
    if (S->pos >= S->size)
    {
        S->bad = 1;
        return 0;
    }
    return S->data[S->pos++];
}

static uint64_t rd_varint64(LoadState* S)
{
    uint64_t result = 0;
    int shift = 0;
    uint8_t b;
    do
    {
        b = rd_u8(S);
        if (shift < 64)
            result |= (uint64_t)(b & 127) << shift;
        shift += 7;
    } while ((b & 128) && !S->bad);
    return result;
}

static unsigned rd_varint(LoadState* S)
{
    return (unsigned)rd_varint64(S);
}

static void rd_bytes(LoadState* S, void* out, size_t n)
{
    if (S->size - S->pos < n)
    {
        S->bad = 1;
        memset(out, 0, n);
        return;
    }
    memcpy(out, S->data + S->pos, n);
    S->pos += n;
}

static uint32_t rd_u32(LoadState* S)
{
    uint32_t v;
    rd_bytes(S, &v, 4);
    return v;
}

/* whether n items of at least each bytes can still follow */
static int fits(LoadState* S, uint64_t n, size_t each)
{
    if (!S->bad && n > (S->size - S->pos) / (each ? each : 1))
        S->bad = 1;
    return !S->bad;
}

#define newarray(L, n, t) ((t*)luaM_realloc(L, NULL, 0, (size_t)(n) * sizeof(t), L->activememcat))

typedef struct LoadCtx
{
    LoadState* S;
    TString** strings;
    unsigned nstrings;
    Proto** protos;
    unsigned nprotos;
} LoadCtx;

static TString* rd_string(LoadCtx* c)
{
    unsigned id = rd_varint(c->S);
    if (id > c->nstrings)
        c->S->bad = 1;
    return id == 0 || c->S->bad ? NULL : c->strings[id - 1];
}

static void rd_constant(lua_State* L, LoadCtx* c, Proto* p, int i)
{
    LoadState* S = c->S;
    TValue* o = &p->k[i];
    switch (rd_u8(S))
    {
    case 1:
        setbvalue(o, rd_u8(S) != 0);
        break;
    case 2:
    {
        double d;
        rd_bytes(S, &d, 8);
        setnvalue(o, d);
        break;
    }
    case 3:
    {
        TString* s = rd_string(c);
        if (s)
            setsvalue(o, s);
        break;
    }
    case 4:
        rd_u32(S); /* imports are looked up when GETIMPORT runs */
        break;
    case 5:
    {
        unsigned n = rd_varint(S);
        for (unsigned j = 0; j < n && !S->bad; j++)
            rd_varint(S);
        if (!S->bad)
            sethvalue(o, luaH_new(L, 0, (int)n));
        break;
    }
    case 6:
    {
        unsigned id = rd_varint(S);
        if (id >= c->nprotos || c->protos[id] == NULL)
            S->bad = 1;
        else
            setgcvalue(o, c->protos[id], LUA_TPROTO);
        break;
    }
    case 7:
    {
        float v[4];
        rd_bytes(S, v, sizeof(v));
        memcpy(o->value.v, v, sizeof(o->value.v));
        o->tt = LUA_TVECTOR;
        break;
    }
    case 8:
    {
        unsigned n = rd_varint(S);
        if (!fits(S, n, 5))
            break;
        Table* t = luaH_new(L, 0, (int)n);
        sethvalue(o, t);
        for (unsigned j = 0; j < n && !S->bad; j++)
        {
            unsigned key = rd_varint(S);
            int32_t val;
            rd_bytes(S, &val, 4);
            if (key < (unsigned)i && !ttisnil(&p->k[key]) && val >= 0 && val < i)
                setobj(luaH_set(L, t, &p->k[key]), &p->k[val]);
        }
        break;
    }
    case 9:
    {
        int neg = rd_u8(S);
        uint64_t mag = rd_varint64(S);
        o->value.l = neg ? (int64_t)(0 - mag) : (int64_t)mag;
        o->tt = LUA_TINTEGER;
        break;
    }
    default:
        break;
    }
}

static Proto* rd_proto(lua_State* L, LoadCtx* c, int version, TString* source)
{
    LoadState* S = c->S;
    Proto* p = luaF_newproto(L);
    p->source = source;
    p->maxstacksize = rd_u8(S);
    p->numparams = rd_u8(S);
    p->nups = rd_u8(S);
    p->is_vararg = rd_u8(S);
    if (version >= 4)
    {
        p->flags = rd_u8(S);
        unsigned ntypes = rd_varint(S);
        if (fits(S, ntypes, 1))
            S->pos += ntypes;
    }
    unsigned ncode = rd_varint(S);
    if (!fits(S, ncode, 4))
        return p;
    p->code = newarray(L, ncode, Instruction);
    p->sizecode = (int)ncode;
    rd_bytes(S, p->code, ncode * 4);

    unsigned nk = rd_varint(S);
    if (!fits(S, nk, 1))
        return p;
    p->k = newarray(L, nk, TValue);
    p->sizek = (int)nk;
    for (unsigned i = 0; i < nk; i++)
        setnilvalue(&p->k[i]);
    for (unsigned i = 0; i < nk && !S->bad; i++)
        rd_constant(L, c, p, (int)i);

    unsigned np = rd_varint(S);
    if (!fits(S, np, 1))
        return p;
    p->p = newarray(L, np, Proto*);
    p->sizep = (int)np;
    for (unsigned i = 0; i < np; i++)
    {
        unsigned id = rd_varint(S);
        p->p[i] = id < c->nprotos ? c->protos[id] : NULL;
        if (p->p[i] == NULL)
            S->bad = 1;
    }

    p->linedefined = (int)rd_varint(S);
    p->debugname = rd_string(c);

    if (rd_u8(S) && !S->bad && ncode > 0)
    {
        p->linegaplog2 = rd_u8(S);
        if (p->linegaplog2 > 24)
            S->bad = 1;
        int intervals = (int)((ncode - 1) >> p->linegaplog2) + 1;
        if (!fits(S, ncode + (uint64_t)intervals * 4, 1))
            return p;
        p->lineinfo = newarray(L, ncode, uint8_t);
        p->abslineinfo = newarray(L, intervals, int);
        uint8_t lastoffset = 0;
        for (unsigned j = 0; j < ncode; j++)
            p->lineinfo[j] = lastoffset = (uint8_t)(lastoffset + rd_u8(S));
        int lastline = 0;
        for (int j = 0; j < intervals; j++)
        {
            int32_t d;
            rd_bytes(S, &d, 4);
            p->abslineinfo[j] = lastline += d;
        }
    }

    if (rd_u8(S) && !S->bad)
    {
        unsigned nloc = rd_varint(S);
        if (!fits(S, nloc, 4))
            return p;
        p->locvars = newarray(L, nloc, LocVar);
        p->sizelocvars = (int)nloc;
        memset(p->locvars, 0, nloc * sizeof(LocVar));
        for (unsigned j = 0; j < nloc; j++)
        {
            p->locvars[j].varname = rd_string(c);
            p->locvars[j].startpc = (int)rd_varint(S);
            p->locvars[j].endpc = (int)rd_varint(S);
            p->locvars[j].reg = rd_u8(S);
        }
        unsigned nup = rd_varint(S);
        if (!fits(S, nup, 1))
            return p;
        p->upvalues = newarray(L, nup, TString*);
        p->sizeupvalues = (int)nup;
        for (unsigned j = 0; j < nup; j++)
            p->upvalues[j] = rd_string(c);
    }
    return p;
}

int luau_load(lua_State* L, const char* chunkname, const char* data, size_t size, int env)
{
    char chunkid[LUA_IDSIZE];
    luaO_chunkid(chunkid, sizeof(chunkid), chunkname, strlen(chunkname));
    LoadState S = {(const uint8_t*)data, size, 0, 0};
    uint8_t version = rd_u8(&S);
    if (version == 0)
    {
        lua_pushfstringL(L, "%s%.*s", chunkid, (int)(size > 0 ? size - 1 : 0), data + 1);
        return 1;
    }
    if (version < 3 || version > 9)
    {
        lua_pushfstringL(L, "%s: bytecode version mismatch (expected [3..9], got %d)", chunkid, version);
        return 1;
    }
    uint8_t typesversion = 0;
    if (version >= 4)
    {
        typesversion = rd_u8(&S);
        if (typesversion < 1 || typesversion > 3)
        {
            lua_pushfstringL(L, "%s: bytecode type version mismatch (expected [1..3], got %d)", chunkid, typesversion);
            return 1;
        }
    }

    Table* envt = L->gt;
    if (env != 0)
    {
        TValue* e = luaA_toobject(L, env);
        if (api_check(L, ttistable(e)))
            envt = hvalue(e);
    }

    TString* source = luaS_new(L, chunkname);
    LoadCtx c = {&S, NULL, 0, NULL, 0};
    unsigned nstrings = rd_varint(&S);
    if (fits(&S, nstrings, 1))
    {
        c.strings = newarray(L, nstrings, TString*);
        c.nstrings = nstrings;
        memset(c.strings, 0, nstrings * sizeof(TString*));
        for (unsigned i = 0; i < nstrings && !S.bad; i++)
        {
            unsigned len = rd_varint(&S);
            if (fits(&S, len, 1))
            {
                c.strings[i] = luaS_newlstr(L, data + S.pos, len);
                S.pos += len;
            }
        }
    }
    if (typesversion == 3)
    {
        /* userdata type names: not used here */
        while (!S.bad && rd_u8(&S) != 0)
            rd_varint(&S);
    }
    unsigned nprotos = rd_varint(&S);
    if (fits(&S, nprotos, 4))
    {
        c.protos = newarray(L, nprotos, Proto*);
        memset(c.protos, 0, nprotos * sizeof(Proto*));
        for (unsigned i = 0; i < nprotos && !S.bad; i++)
        {
            c.protos[i] = rd_proto(L, &c, version, source);
            c.nprotos = i + 1;
        }
    }
    unsigned mainid = rd_varint(&S);
    Proto* main = !S.bad && mainid < c.nprotos ? c.protos[mainid] : NULL;
    luaM_free(L, c.strings, c.nstrings * sizeof(TString*), L->activememcat);
    luaM_free(L, c.protos, (c.protos ? nprotos : 0) * sizeof(Proto*), L->activememcat);
    if (main == NULL)
    {
        lua_pushfstringL(L, "%s: malformed bytecode", chunkid);
        return 1;
    }
    main->ismain = 1;
    Closure* cl = luaF_newLclosure(L, main->nups, envt, main);
    for (int i = 0; i < main->nups; i++)
    {
        UpVal* uv = (UpVal*)luaC_newobj(L, sizeof(UpVal), LUA_TUPVAL);
        uv->v = &uv->value;
        cl->up[i].ref = uv;
    }
    luaD_checkstack(L, 1);
    setclvalue(L->top, cl);
    L->top++;
    return 0;
}

/*
 * native code generation: the stand-in has none, so the result is what the function allows
 */

static int hasnative(Proto* p)
{
    if (p->flags & (LPF_NATIVE_MODULE | LPF_NATIVE_FUNCTION))
        return 1;
    for (int i = 0; i < p->sizep; i++)
        if (hasnative(p->p[i]))
            return 1;
    return 0;
}

int luau_codegen_compile(lua_State* L, int idx)
{
    TValue* o = luaA_toobject(L, idx);
    if (!api_check(L, ttisfunction(o)) || clvalue(o)->isC)
        return LUAU_CODEGEN_NOTHINGTOCOMPILE;
    return hasnative(clvalue(o)->p) ? LUAU_CODEGEN_SUCCESS : LUAU_CODEGEN_NOTNATIVEMODULE;
}

/*
 * coverage
 */

/* the words an instruction takes: AUX follows some */
static int insnsize(int op)
{
    switch (op)
    {
    case LOP_GETGLOBAL:
    case LOP_SETGLOBAL:
    case LOP_GETIMPORT:
    case LOP_GETTABLEKS:
    case LOP_SETTABLEKS:
    case LOP_NAMECALL:
    case LOP_JUMPIFEQ:
    case LOP_JUMPIFLE:
    case LOP_JUMPIFLT:
    case LOP_JUMPIFNOTEQ:
    case LOP_JUMPIFNOTLE:
    case LOP_JUMPIFNOTLT:
    case LOP_NEWTABLE:
    case 55: /* SETLIST */
    case 58: /* FORGLOOP */
    case LOP_LOADKX:
    case LOP_FASTCALL2:
    case LOP_FASTCALL2K:
    case LOP_FASTCALL3:
        return 2;
    default:
        return 1;
    }
}

static void getcoverage(lua_State* L, Proto* p, void* context, lua_Coverage callback, int depth)
{
    if (p->lineinfo)
    {
        int size = 0;
        for (int pc = 0; pc < p->sizecode; pc++)
            if (luaG_getline(p, pc) + 1 > size)
                size = luaG_getline(p, pc) + 1;
        int* hits = (int*)luaM_realloc(L, NULL, 0, size * sizeof(int), L->activememcat);
        for (int i = 0; i < size; i++)
            hits[i] = -1;
        for (int pc = 0; pc < p->sizecode; pc += insnsize(INSN_OP(p->code[pc])))
        {
            if (INSN_OP(p->code[pc]) == LOP_COVERAGE)
            {
                int line = luaG_getline(p, pc);
                int count = INSN_E(p->code[pc]);
                if (line >= 0 && count > hits[line])
                    hits[line] = count;
            }
        }
        callback(context, p->debugname ? getstr(p->debugname) : NULL, p->linedefined, depth, hits, size);
        luaM_free(L, hits, size * sizeof(int), L->activememcat);
    }
    for (int i = 0; i < p->sizep; i++)
        getcoverage(L, p->p[i], context, callback, depth + 1);
}

void lua_getcoverage(lua_State* L, int funcindex, void* context, lua_Coverage callback)
{
    TValue* o = luaA_toobject(L, funcindex);
    if (api_check(L, ttisfunction(o) && !clvalue(o)->isC))
        getcoverage(L, clvalue(o)->p, context, callback, 0);
}
