/*
 * Stand-in for the native Janggi search engine libsjanggi, which no registry serves: it searches
 * nothing. It keeps the candidate moves that Game.prein hands in through Ndkinputi (ai2's list,
 * already in its order of preference) and answers every search ("go nodes N", "go ponder nodes N")
 * and every "stop" or "ponderhit" with the first of them, or with "nobestmove" when the list is
 * empty. Every other line (setoption, newgame, position, banmoves) is taken and needs nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAXMOVES 200
#define MAXLINES 8

static int nmoves;
static int moves[MAXMOVES * 2];
static char lines[MAXLINES][32];
static int head, count;

/* A square is column+3 + (row+3)*16 on the unrotated board; a move is written as file letter
 * 'a'+column and digit '0'+(9-row) for each square. */
static void queue_answer(void)
{
    char *line;
    if (count == MAXLINES) { head = (head + 1) % MAXLINES; count--; }
    line = lines[(head + count++) % MAXLINES];
    if (nmoves == 0) { strcpy(line, "nobestmove"); return; }
    snprintf(line, sizeof lines[0], "bestmove %c%c%c%c",
             'a' + moves[0] % 16 - 3, '0' + 9 - (moves[0] / 16 - 3),
             'a' + moves[1] % 16 - 3, '0' + 9 - (moves[1] / 16 - 3));
}

JNIEXPORT jint JNICALL Java_com_dalmelia_janggi3_javanat_Ndkini(JNIEnv *env, jobject obj)
{
    nmoves = head = count = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_dalmelia_janggi3_javanat_Ndkinput(JNIEnv *env, jobject obj, jstring txt)
{
}

JNIEXPORT void JNICALL Java_com_dalmelia_janggi3_javanat_Ndkinput2(JNIEnv *env, jobject obj, jstring txt)
{
    const char *s = (*env)->GetStringUTFChars(env, txt, NULL);
    if (strncmp(s, "go ", 3) == 0) queue_answer();
    (*env)->ReleaseStringUTFChars(env, txt, s);
}

JNIEXPORT void JNICALL Java_com_dalmelia_janggi3_javanat_Ndkrequest(JNIEnv *env, jobject obj, jstring txt)
{
    const char *s = (*env)->GetStringUTFChars(env, txt, NULL);
    if (strcmp(s, "stop") == 0 || strcmp(s, "ponderhit") == 0) queue_answer();
    (*env)->ReleaseStringUTFChars(env, txt, s);
}

JNIEXPORT jstring JNICALL Java_com_dalmelia_janggi3_javanat_Ndkresult(JNIEnv *env, jobject obj)
{
    const char *line = "";
    if (count > 0) {
        line = lines[head];
        head = (head + 1) % MAXLINES;
        count--;
    }
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jint JNICALL Java_com_dalmelia_janggi3_javanat_Ndkinputi(JNIEnv *env, jobject obj, jint n, jintArray v)
{
    nmoves = n < MAXMOVES ? n : MAXMOVES;
    if (nmoves > 0) (*env)->GetIntArrayRegion(env, v, 0, nmoves * 2, moves);
    return n;
}
