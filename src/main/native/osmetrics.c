// The native half of OSMetricsImpl, for Linux: host facts from libc, objects and queries
// from /proc.

#include <ctype.h>
#include <dirent.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/sysinfo.h>
#include <sys/utsname.h>
#include <unistd.h>

#include "com_galletro_osmetrics_OSMetricsImpl.h"

#define TEXT 64

// how an element is read back: a plain number, clock ticks, bytes, or a string
enum { NUMBER, TICKS, BYTES, STRING };

enum { SYSTEM, MEMORY, PROCESS, OBJECTS };

static const char *objects[OBJECTS] = { "System", "Memory", "Process" };

typedef struct
{
	int object;
	const char *name;
	int kind;
} Element;

static const Element elements[] =
{
	{ SYSTEM, "Up Time", NUMBER },
	{ SYSTEM, "Processes", NUMBER },
	{ SYSTEM, "User Time", TICKS },
	{ SYSTEM, "System Time", TICKS },
	{ MEMORY, "Total", BYTES },
	{ MEMORY, "Free", BYTES },
	{ MEMORY, "Available", BYTES },
	{ PROCESS, "Process ID", NUMBER },
	{ PROCESS, "User Time", TICKS },
	{ PROCESS, "System Time", TICKS },
	{ PROCESS, "Resident Memory", BYTES },
	{ PROCESS, "Virtual Memory", BYTES },
	{ PROCESS, "Threads", NUMBER },
	{ PROCESS, "Name", STRING },
	{ PROCESS, "State", STRING }
};

#define ELEMENTS ((int)(sizeof(elements) / sizeof(elements[0])))

// one value of the last collect, keyed as its property
typedef struct
{
	char key[96];
	int kind;
	long long number;
	char text[TEXT];
} Value;

typedef struct Query
{
	int id;
	int elements[ELEMENTS];	// element indexes in the order added
	int nelements;
	long *pids;
	int npids;
	Value *values;
	int nvalues;
	struct Query *next;
} Query;

static Query *queries = NULL;
static int nextQueryId = 1;
static int initialized = 0;

//////////////// helpers ///////////////////

// appends a string to a java.util.Vector
static void addString(JNIEnv *env, jobject vector, const char *s)
{
	jclass cls = (*env)->GetObjectClass(env, vector);
	jmethodID add = (*env)->GetMethodID(env, cls, "addElement", "(Ljava/lang/Object;)V");
	jstring js = (*env)->NewStringUTF(env, s);

	(*env)->CallVoidMethod(env, vector, add, js);
	(*env)->DeleteLocalRef(env, js);
	(*env)->DeleteLocalRef(env, cls);
}

// sets a property in a java.util.Properties
static void setProperty(JNIEnv *env, jobject props, const char *key, const char *value)
{
	jclass cls = (*env)->GetObjectClass(env, props);
	jmethodID set = (*env)->GetMethodID(env, cls, "setProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
	jstring jk = (*env)->NewStringUTF(env, key);
	jstring jv = (*env)->NewStringUTF(env, value);
	jobject old = (*env)->CallObjectMethod(env, props, set, jk, jv);

	(*env)->DeleteLocalRef(env, old);
	(*env)->DeleteLocalRef(env, jv);
	(*env)->DeleteLocalRef(env, jk);
	(*env)->DeleteLocalRef(env, cls);
}

static jobjectArray stringArray(JNIEnv *env, const char **s, int n)
{
	jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;

	for (i = 0; i < n; i++)
	{
		jstring js = (*env)->NewStringUTF(env, s[i]);
		(*env)->SetObjectArrayElement(env, array, i, js);
		(*env)->DeleteLocalRef(env, js);
	}
	return array;
}

// the index of an object name, or -1
static int findObject(JNIEnv *env, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int o;

	for (o = OBJECTS - 1; o >= 0 && strcmp(objects[o], s) != 0; o--)
		;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return o;
}

// the index of an element of an object, or -1
static int findElement(JNIEnv *env, jstring objName, jstring elemName)
{
	int o = findObject(env, objName);
	const char *s = (*env)->GetStringUTFChars(env, elemName, NULL);
	int e;

	for (e = ELEMENTS - 1; e >= 0 && (elements[e].object != o || strcmp(elements[e].name, s) != 0); e--)
		;
	(*env)->ReleaseStringUTFChars(env, elemName, s);
	return e;
}

// the PID that a name gives in decimal, or -1 when it is not one
static long parsePid(JNIEnv *env, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	char *end;
	long pid = isdigit((unsigned char)s[0]) ? strtol(s, &end, 10) : -1;

	// a number past pid_t would wrap, even to -1, which kill takes as every process
	if (pid > 0 && (*end != '\0' || pid != (pid_t)pid))
		pid = -1;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return pid > 0 ? pid : -1;
}

// the PIDs of the running processes; the caller frees them
static long *listPids(int *n)
{
	DIR *dir = opendir("/proc");
	struct dirent *entry;
	long *pids = NULL;

	*n = 0;
	while (dir != NULL && (entry = readdir(dir)) != NULL)
	{
		if (!isdigit((unsigned char)entry->d_name[0]))
			continue;
		pids = realloc(pids, sizeof(long) * (*n + 1));
		pids[(*n)++] = atol(entry->d_name);
	}
	if (dir != NULL)
		closedir(dir);
	return pids;
}

// reads every element of an object now, indexed as elements[]; 0 when it cannot be read,
// as for a process that has exited
static int readObject(int object, long pid, long long *number, char text[][TEXT])
{
	char line[1024];
	FILE *f;
	int ok = 0;

	if (object == SYSTEM)
	{
		struct sysinfo si;
		int n;

		sysinfo(&si);
		number[0] = si.uptime;
		free(listPids(&n));
		number[1] = n;
		if ((f = fopen("/proc/stat", "r")) != NULL)
		{
			ok = fgets(line, sizeof line, f) != NULL
				&& sscanf(line, "cpu %lld %*d %lld", &number[2], &number[3]) == 2;
			fclose(f);
		}
	}
	else if (object == MEMORY)
	{
		char key[TEXT];
		long long kb;

		if ((f = fopen("/proc/meminfo", "r")) != NULL)
		{
			while (fgets(line, sizeof line, f) != NULL)
			{
				if (sscanf(line, "%63[^:]: %lld", key, &kb) != 2)
					continue;
				if (strcmp(key, "MemTotal") == 0)
					number[4] = kb * 1024, ok |= 1;
				else if (strcmp(key, "MemFree") == 0)
					number[5] = kb * 1024, ok |= 2;
				else if (strcmp(key, "MemAvailable") == 0)
					number[6] = kb * 1024, ok |= 4;
			}
			fclose(f);
		}
		ok = ok == 7;
	}
	else
	{
		char *open, *close;
		long long rss;

		snprintf(line, sizeof line, "/proc/%ld/stat", pid);
		if ((f = fopen(line, "r")) == NULL)
			return 0;
		// pid (name) state ppid pgrp session tty tpgid flags minflt cminflt majflt cmajflt
		// utime stime cutime cstime priority nice threads itrealvalue starttime vsize rss
		if (fgets(line, sizeof line, f) != NULL
			&& (open = strchr(line, '(')) != NULL && (close = strrchr(line, ')')) != NULL
			&& sscanf(close + 1, " %c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lld %lld"
				" %*d %*d %*d %*d %lld %*d %*u %lld %lld", &text[14][0], &number[8],
				&number[9], &number[12], &number[11], &rss) == 6)
		{
			number[7] = pid;
			number[10] = rss * sysconf(_SC_PAGESIZE);
			snprintf(text[13], TEXT, "%.*s", (int)(close - open - 1), open + 1);
			text[14][1] = '\0';
			ok = 1;
		}
		fclose(f);
	}
	return ok;
}

// a number as it is read back: raw, or formatted for its kind
static void formatNumber(int kind, long long number, int formatted, char *out)
{
	if (formatted && kind == TICKS)
		snprintf(out, TEXT, "%.2f", (double)number / sysconf(_SC_CLK_TCK));
	else if (formatted && kind == BYTES)
		snprintf(out, TEXT, "%lld KB", number / 1024);
	else
		snprintf(out, TEXT, "%lld", number);
}

static Query *findQuery(jint id)
{
	Query *q;

	for (q = queries; q != NULL && q->id != id; q = q->next)
		;
	return q;
}

static void freeQuery(Query *q)
{
	free(q->pids);
	free(q->values);
	free(q);
}

// the properties of the last collect: RAW (numbers), formatted numbers, or strings
enum { RAW, FORMATTED, STRINGS };

static jboolean queryProperties(JNIEnv *env, jint id, jobject props, int which)
{
	Query *q = findQuery(id);
	char text[TEXT];
	int i;

	if (q == NULL)
		return JNI_FALSE;
	for (i = 0; i < q->nvalues; i++)
	{
		Value *v = &q->values[i];

		if ((v->kind == STRING) != (which == STRINGS))
			continue;
		if (which == STRINGS)
			setProperty(env, props, v->key, v->text);
		else
		{
			formatNumber(v->kind, v->number, which == FORMATTED, text);
			setProperty(env, props, v->key, text);
		}
	}
	return JNI_TRUE;
}

// the names of the numeric or the string elements of an object
static jobjectArray elementNames(JNIEnv *env, jstring objName, int strings)
{
	const char *names[ELEMENTS];
	int o = findObject(env, objName);
	int e, n = 0;

	for (e = 0; e < ELEMENTS; e++)
	{
		if (elements[e].object == o && (elements[e].kind == STRING) == strings)
			names[n++] = elements[e].name;
	}
	return stringArray(env, names, n);
}

//////////////// the library and the host ///////////////////

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniInitLibrary
	(JNIEnv *env, jobject self, jstring amsprivLocation)
{
	// the helper at amsprivLocation is not needed on Linux
	Java_com_galletro_osmetrics_OSMetricsImpl_jniCloseLibrary(env, self);
	initialized = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniCloseLibrary
	(JNIEnv *env, jobject self)
{
	while (queries != NULL)
	{
		Query *q = queries;

		queries = q->next;
		freeQuery(q);
	}
	initialized = 0;
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetHostName
	(JNIEnv *env, jobject self)
{
	char name[256] = "";

	gethostname(name, sizeof name - 1);
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetOSVersion
	(JNIEnv *env, jobject self)
{
	struct utsname u;
	char version[sizeof u.sysname + sizeof u.release + 1] = "";

	if (uname(&u) == 0)
		snprintf(version, sizeof version, "%s %s", u.sysname, u.release);
	return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jstring JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetOSMetricsVersion
	(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, OSMETRICS_VERSION);
}

JNIEXPORT jlong JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetNumberOfProcessors
	(JNIEnv *env, jobject self)
{
	return sysconf(_SC_NPROCESSORS_ONLN);
}

JNIEXPORT jlong JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetMemoryPageSize
	(JNIEnv *env, jobject self)
{
	return sysconf(_SC_PAGESIZE);
}

JNIEXPORT jlong JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetUpTime
	(JNIEnv *env, jobject self)
{
	struct sysinfo si;

	return sysinfo(&si) == 0 ? si.uptime : 0;
}

JNIEXPORT void JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetIPAddressStrings
	(JNIEnv *env, jobject self, jobject ipList)
{
	struct ifaddrs *all, *a;
	char address[INET_ADDRSTRLEN];

	if (getifaddrs(&all) != 0)
		return;
	for (a = all; a != NULL; a = a->ifa_next)
	{
		if (a->ifa_addr == NULL || a->ifa_addr->sa_family != AF_INET)
			continue;
		inet_ntop(AF_INET, &((struct sockaddr_in *)a->ifa_addr)->sin_addr, address, sizeof address);
		addString(env, ipList, address);
	}
	freeifaddrs(all);
}

//////////////// objects ///////////////////

JNIEXPORT void JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetObjectTypes
	(JNIEnv *env, jobject self, jobject objList)
{
	int o;

	for (o = 0; o < OBJECTS; o++)
		addString(env, objList, objects[o]);
}

JNIEXPORT void JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetObjectInstances
	(JNIEnv *env, jobject self, jstring objName, jobject instList, jboolean addValues)
{
	int o = findObject(env, objName);
	long single = 0;
	long *pids = &single;
	int n = 1, i, e;
	long long number[ELEMENTS];
	char text[ELEMENTS][TEXT];
	char line[1024];

	if (o < 0)
		return;
	if (o == PROCESS)
		pids = listPids(&n);
	for (i = 0; i < n; i++)
	{
		int length;

		if (o == PROCESS)
			length = snprintf(line, sizeof line, "%ld", pids[i]);
		else
			length = snprintf(line, sizeof line, "%s", objects[o]);
		if (addValues)
		{
			const char *separator = " ";

			if (!readObject(o, pids[i], number, text))
				continue;
			for (e = 0; e < ELEMENTS; e++)
			{
				char value[TEXT];

				if (elements[e].object != o)
					continue;
				formatNumber(NUMBER, number[e], 0, value);
				length += snprintf(line + length, sizeof line - length, "%s%s=%s", separator,
					elements[e].name, elements[e].kind == STRING ? text[e] : value);
				separator = ";";
			}
		}
		addString(env, instList, line);
	}
	if (pids != &single)
		free(pids);
}

JNIEXPORT jobjectArray JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetFormattedValueDescriptions
	(JNIEnv *env, jobject self, jstring objectName)
{
	return elementNames(env, objectName, 0);
}

JNIEXPORT jobjectArray JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetStringValueDescriptions
	(JNIEnv *env, jobject self, jstring objectName)
{
	return elementNames(env, objectName, 1);
}

//////////////// queries ///////////////////

JNIEXPORT jint JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniOpenQuery
	(JNIEnv *env, jobject self)
{
	Query *q;

	if (!initialized || (q = calloc(1, sizeof(Query))) == NULL)
		return 0;
	q->id = nextQueryId++;
	q->next = queries;
	queries = q;
	return q->id;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniCloseQuery
	(JNIEnv *env, jobject self, jint queryId)
{
	Query **p;

	for (p = &queries; *p != NULL; p = &(*p)->next)
	{
		if ((*p)->id == queryId)
		{
			Query *q = *p;

			*p = q->next;
			freeQuery(q);
			return JNI_TRUE;
		}
	}
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniAddQueryElement
	(JNIEnv *env, jobject self, jint queryId, jstring objName, jstring elemName)
{
	Query *q = findQuery(queryId);
	int e = findElement(env, objName, elemName);
	int i;

	if (q == NULL || e < 0)
		return JNI_FALSE;
	for (i = 0; i < q->nelements && q->elements[i] != e; i++)
		;
	if (i == q->nelements)
		q->elements[q->nelements++] = e;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniRemoveQueryElement
	(JNIEnv *env, jobject self, jint queryId, jstring objName, jstring elemName)
{
	Query *q = findQuery(queryId);
	int e = findElement(env, objName, elemName);
	int i;

	if (q == NULL)
		return JNI_FALSE;
	for (i = 0; i < q->nelements && q->elements[i] != e; i++)
		;
	if (i == q->nelements)
		return JNI_FALSE;
	memmove(&q->elements[i], &q->elements[i + 1], sizeof(int) * (--q->nelements - i));
	return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetQueryElements
	(JNIEnv *env, jobject self, jint queryId)
{
	Query *q = findQuery(queryId);
	char names[ELEMENTS][TEXT];
	const char *list[ELEMENTS];
	int i, n = q == NULL ? 0 : q->nelements;

	for (i = 0; i < n; i++)
	{
		const Element *e = &elements[q->elements[i]];

		snprintf(names[i], TEXT, "%s.%s", objects[e->object], e->name);
		list[i] = names[i];
	}
	return stringArray(env, list, n);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniAddProcessInstance
	(JNIEnv *env, jobject self, jint queryId, jstring instName)
{
	Query *q = findQuery(queryId);
	long pid = parsePid(env, instName);
	char path[32];
	int i;

	snprintf(path, sizeof path, "/proc/%ld", pid);
	if (q == NULL || pid < 0 || access(path, F_OK) != 0)
		return JNI_FALSE;
	for (i = 0; i < q->npids && q->pids[i] != pid; i++)
		;
	if (i == q->npids)
	{
		q->pids = realloc(q->pids, sizeof(long) * (q->npids + 1));
		q->pids[q->npids++] = pid;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniRemoveProcessInstance
	(JNIEnv *env, jobject self, jint queryId, jstring instName)
{
	Query *q = findQuery(queryId);
	long pid = parsePid(env, instName);
	int i;

	if (q == NULL)
		return JNI_FALSE;
	for (i = 0; i < q->npids && q->pids[i] != pid; i++)
		;
	if (i == q->npids)
		return JNI_FALSE;
	memmove(&q->pids[i], &q->pids[i + 1], sizeof(long) * (--q->npids - i));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniCollectQueryData
	(JNIEnv *env, jobject self, jint queryId)
{
	Query *q = findQuery(queryId);
	long long number[ELEMENTS];
	char text[ELEMENTS][TEXT];
	int o, p, i;

	if (q == NULL)
		return JNI_FALSE;
	free(q->values);
	q->values = malloc(sizeof(Value) * (q->nelements * (q->npids + 1) + 1));
	q->nvalues = 0;
	for (o = 0; o < OBJECTS; o++)
	{
		for (i = 0; i < q->nelements && elements[q->elements[i]].object != o; i++)
			;
		if (i == q->nelements)
			continue;
		// the System and Memory objects are read once, the Process object once for each PID
		for (p = 0; p < (o == PROCESS ? q->npids : 1); p++)
		{
			long pid = o == PROCESS ? q->pids[p] : 0;

			if (!readObject(o, pid, number, text))
				continue;
			for (i = 0; i < q->nelements; i++)
			{
				int e = q->elements[i];
				Value *v = &q->values[q->nvalues];

				if (elements[e].object != o)
					continue;
				if (o == PROCESS)
					snprintf(v->key, sizeof v->key, "Process.%ld.%s", pid, elements[e].name);
				else
					snprintf(v->key, sizeof v->key, "%s.%s", objects[o], elements[e].name);
				v->kind = elements[e].kind;
				v->number = number[e];
				memcpy(v->text, text[e], TEXT);
				q->nvalues++;
			}
		}
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetRawQueryProperties
	(JNIEnv *env, jobject self, jint queryId, jobject props)
{
	return queryProperties(env, queryId, props, RAW);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetFormattedQueryProperties
	(JNIEnv *env, jobject self, jint queryId, jobject props)
{
	return queryProperties(env, queryId, props, FORMATTED);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetStringQueryProperties
	(JNIEnv *env, jobject self, jint queryId, jobject props)
{
	return queryProperties(env, queryId, props, STRINGS);
}

//////////////// processes ///////////////////

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniKillProcessInstance
	(JNIEnv *env, jobject self, jstring instName)
{
	long pid = parsePid(env, instName);

	return pid > 0 && kill(pid, SIGKILL) == 0;
}
