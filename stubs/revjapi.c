/*
 * A plain stand-in for revjapi, the client library of the engine server, which can't be had here.
 * It holds only the natives that OEngine calls, and runs no scripts: the output of a request is
 * worked out from the arguments of its "RUN <script> <args>" command. Each argument in turn:
 * "?text" asks for input, "!text" asks for a local command ("/" standing for chr(1)), "~text" is
 * partial output, "#text" ends the request with an error, and any other is a row whose columns are
 * split at ",". An answer given with RevRespond comes out as the next row.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct request {
	int handle;
	char **items;		/* the arguments of the request */
	int count;
	int next;		/* the next argument to give */
	int status;		/* what the last poll answered */
	char *value;		/* the row (status 2) or status text of the last poll */
	char *answer;		/* given with RevRespond, comes out as the next row */
	struct request *link;
} request;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static request *requests = NULL;
static int engines = 0, queues = 0, handles = 0;
static __thread char *script = NULL;	/* set by RevSetScript, sent by RevSendScript */

static char *copy(JNIEnv *env, jstring text) {
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	char *result = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	return result;
}

static request *find(int handle) {
	request *r = requests;
	while (r != NULL && r->handle != handle) r = r->link;
	return r;
}

/* Give the poll's status, and its row or status text */
static void give(request *r, int status, const char *prefix, const char *value) {
	free(r->value);
	r->value = malloc(strlen(prefix) + strlen(value) + 1);
	strcat(strcpy(r->value, prefix), value);
	r->status = status;
}

/* The number'th (from 1) of the row's columns, and its length */
static const char *column(const char *row, int number, int *length) {
	const char *end;
	while (--number > 0 && row != NULL) {
		if ((row = strchr(row, ',')) != NULL) row++;
	}
	if (row == NULL) row = "";
	end = strchr(row, ',');
	*length = end != NULL ? end - row : strlen(row);
	return row;
}

/* Split what stands between the command's outer quotes into the request's items */
static void split(request *r, const char *command) {
	const char *start = strchr(command, '\'');
	const char *end = strrchr(command, '\'');
	const char *separator = "','";
	char *args, *item, *mark;
	if (start == NULL || end <= start) return;
	args = strndup(start + 1, end - start - 1);
	if (*args && args[strlen(args) - 1] == 1) {
		/* Quoted list mode: items end with chr(1) */
		args[strlen(args) - 1] = 0;
		separator = "\1";
	}
	r->items = malloc(sizeof(char *) * (strlen(args) + 1));
	for (item = args; ; item = mark + strlen(separator)) {
		if ((mark = strstr(item, separator)) != NULL) *mark = 0;
		r->items[r->count++] = strdup(item);
		if (mark == NULL) break;
	}
	free(args);
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevInitializeApi(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevTerminateApi(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevCreateEngine(JNIEnv *env, jobject self,
		jstring serverName, jstring accountPath, jint createFlags, jint shutdownFlags) {
	int handle = 0;
	pthread_mutex_lock(&lock);
	if ((*env)->GetStringUTFLength(env, accountPath) > 0) handle = ++engines;
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevCreateQueue(JNIEnv *env, jobject self,
		jint engineHandle, jstring queueName, jstring serverName, jstring username, jstring password) {
	int handle;
	pthread_mutex_lock(&lock);
	handle = ++queues;
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevCloseQueue(JNIEnv *env, jobject self, jint queueHandle) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevCloseEngine(JNIEnv *env, jobject self, jint engineHandle) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevSetScript(JNIEnv *env, jobject self, jstring command) {
	free(script);
	script = copy(env, command);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevSendScript(JNIEnv *env, jobject self,
		jint queueHandle, jint argsSent) {
	request *r = calloc(1, sizeof(request));
	split(r, script != NULL ? script : "");
	pthread_mutex_lock(&lock);
	r->handle = ++handles;
	r->link = requests;
	requests = r;
	pthread_mutex_unlock(&lock);
	return r->handle;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevPoll(JNIEnv *env, jobject self, jint requestHandle) {
	int status = 4;
	char *item, *mark;
	request *r;
	pthread_mutex_lock(&lock);
	if ((r = find(requestHandle)) != NULL) {
		if (r->status == 0) {
			r->status = 1;
		}
		else if (r->answer != NULL) {
			give(r, 2, "", r->answer);
			free(r->answer);
			r->answer = NULL;
		}
		else if (r->status == 10 || r->status == 3 || r->status == 4) {
			/* Still awaiting input, or finished */
		}
		else if (r->next == r->count) {
			give(r, 3, "", "");
		}
		else {
			item = r->items[r->next++];
			switch (item[0]) {
			case '?':
				give(r, 10, "", item + 1);
				break;
			case '!':
				give(r, 10, "\6", item + 1);
				for (mark = r->value; (mark = strchr(mark, '/')) != NULL; ) *mark = 1;
				break;
			case '~':
				give(r, 5, "", item + 1);
				break;
			case '#':
				give(r, 4, "", item + 1);
				break;
			default:
				give(r, 2, "", item);
				break;
			}
		}
		status = r->status;
	}
	pthread_mutex_unlock(&lock);
	return status;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevRespond(JNIEnv *env, jobject self,
		jint requestHandle, jstring responseData) {
	int result = -1;
	request *r;
	pthread_mutex_lock(&lock);
	if ((r = find(requestHandle)) != NULL && r->status == 10 && r->answer == NULL) {
		r->answer = copy(env, responseData);
		result = 0;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevEndRequest(JNIEnv *env, jobject self, jint requestHandle) {
	request **link;
	request *r;
	int x;
	pthread_mutex_lock(&lock);
	for (link = &requests; *link != NULL && (*link)->handle != requestHandle; link = &(*link)->link);
	if ((r = *link) != NULL) {
		*link = r->link;
		for (x = 0; x < r->count; x++) free(r->items[x]);
		free(r->items);
		free(r->value);
		free(r->answer);
		free(r);
	}
	pthread_mutex_unlock(&lock);
	return r != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetNumberOfColumns(JNIEnv *env, jobject self, jint requestHandle) {
	int columns = 0;
	const char *mark;
	request *r;
	pthread_mutex_lock(&lock);
	if ((r = find(requestHandle)) != NULL && r->value != NULL) {
		for (columns = 1, mark = r->value; (mark = strchr(mark, ',')) != NULL; mark++) columns++;
	}
	pthread_mutex_unlock(&lock);
	return columns;
}

JNIEXPORT jlong JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetSizeOfColumn(JNIEnv *env, jobject self,
		jint requestHandle, jint colNo) {
	int length = 0;
	request *r;
	pthread_mutex_lock(&lock);
	if ((r = find(requestHandle)) != NULL && r->value != NULL) column(r->value, colNo, &length);
	pthread_mutex_unlock(&lock);
	return length;
}

JNIEXPORT jstring JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetValueOfColumn(JNIEnv *env, jobject self,
		jint requestHandle, jint columnNo, jlong bytesToRead) {
	int length = 0;
	const char *start = "";
	char *value;
	jstring result;
	request *r;
	pthread_mutex_lock(&lock);
	if ((r = find(requestHandle)) != NULL && r->value != NULL) start = column(r->value, columnNo, &length);
	value = strndup(start, length);
	pthread_mutex_unlock(&lock);
	result = (*env)->NewStringUTF(env, value);
	free(value);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetSizeOfStatusText(JNIEnv *env, jobject self, jint requestHandle) {
	long size = 0;
	request *r;
	pthread_mutex_lock(&lock);
	if ((r = find(requestHandle)) != NULL && r->value != NULL) size = strlen(r->value);
	pthread_mutex_unlock(&lock);
	return size;
}

JNIEXPORT jstring JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetStatusText(JNIEnv *env, jobject self,
		jint requestHandle, jchar tab, jlong bytesToRead) {
	char *text;
	jstring result;
	request *r;
	pthread_mutex_lock(&lock);
	text = strdup((r = find(requestHandle)) != NULL && r->value != NULL ? r->value : "");
	pthread_mutex_unlock(&lock);
	result = (*env)->NewStringUTF(env, text);
	free(text);
	return result;
}
