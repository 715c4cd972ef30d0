/*
 * libtbx: the native reader of book archives behind com.syvozo.android.jni.TbxZipInputStream.
 *
 * A book archive is a ZIP file (an EPUB). With a 32-byte key the whole archive file is encrypted
 * with AES-256 in CTR mode, zero IV (a 128-bit big-endian block counter starting at 0), so any
 * byte range can be decrypted on its own. The central directory is read at open; entries are
 * stored or deflated. Each Java stream owns one archive, kept in a table keyed by its streamId.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zlib.h>
#include <openssl/evp.h>

typedef struct {
	char *name;
	int method;
	uint32_t compressed;
	uint32_t size;
	uint32_t local_offset;
} tbx_entry;

typedef struct tbx_archive {
	jlong id;
	struct tbx_archive *next;
	char *path;
	int has_key;
	unsigned char key[32];
	EVP_CIPHER_CTX *cipher;
	tbx_entry *entries;
	int entry_count;
	/* the open entry; fd is -1 when none is open */
	int fd;
	int method;
	off_t data_pos;			/* archive offset of the next compressed byte to read */
	uint32_t compressed_left;
	int entry_done;
	z_stream zs;
	int zs_ready;
	unsigned char *in_buf;
	unsigned char *out_buf;
	int buf_size;
	int out_pos;
	int out_len;
} tbx_archive;

#define TABLE_SIZE 64
static tbx_archive *table[TABLE_SIZE];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static jlong next_unique_id = (jlong) 1 << 40;	/* above any hashCode */

static void throw_runtime(JNIEnv *env, const char *fmt, const char *arg)
{
	char msg[512];
	snprintf(msg, sizeof msg, fmt, arg ? arg : "");
	jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

static jfieldID stream_id_field(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	return (*env)->GetFieldID(env, cls, "streamId", "J");
}

static int bucket(jlong id)
{
	return (int) ((uint64_t) id % TABLE_SIZE);
}

static tbx_archive *table_find_locked(jlong id)
{
	tbx_archive *a;
	for (a = table[bucket(id)]; a != NULL; a = a->next)
		if (a->id == id)
			return a;
	return NULL;
}

/* Adds the archive under the stream's id; a colliding hashCode gets a fresh id written back. */
static void table_add(JNIEnv *env, jobject self, tbx_archive *a)
{
	jfieldID fid = stream_id_field(env, self);
	jlong id = (*env)->GetLongField(env, self, fid);
	pthread_mutex_lock(&table_lock);
	if (table_find_locked(id) != NULL) {
		id = next_unique_id++;
		(*env)->SetLongField(env, self, fid, id);
	}
	a->id = id;
	a->next = table[bucket(id)];
	table[bucket(id)] = a;
	pthread_mutex_unlock(&table_lock);
}

static tbx_archive *table_get(JNIEnv *env, jobject self)
{
	jlong id = (*env)->GetLongField(env, self, stream_id_field(env, self));
	pthread_mutex_lock(&table_lock);
	tbx_archive *a = table_find_locked(id);
	pthread_mutex_unlock(&table_lock);
	return a;
}

static tbx_archive *table_remove(JNIEnv *env, jobject self)
{
	jlong id = (*env)->GetLongField(env, self, stream_id_field(env, self));
	pthread_mutex_lock(&table_lock);
	tbx_archive **p = &table[bucket(id)];
	while (*p != NULL && (*p)->id != id)
		p = &(*p)->next;
	tbx_archive *a = *p;
	if (a != NULL)
		*p = a->next;
	pthread_mutex_unlock(&table_lock);
	return a;
}

/* Reads len bytes at offset pos of the archive file and decrypts them in place. */
static int read_at(tbx_archive *a, int fd, off_t pos, unsigned char *buf, size_t len)
{
	size_t got = 0;
	while (got < len) {
		ssize_t n = pread(fd, buf + got, len - got, pos + (off_t) got);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		got += (size_t) n;
	}
	if (a->has_key && len > 0) {
		unsigned char iv[16] = {0}, skip[16] = {0};
		uint64_t block = (uint64_t) pos / 16;
		int i, outl;
		for (i = 0; i < 8; i++)
			iv[15 - i] = (unsigned char) (block >> (8 * i));
		if (EVP_EncryptInit_ex(a->cipher, EVP_aes_256_ctr(), NULL, a->key, iv) != 1)
			return -1;
		if (pos % 16 != 0 && EVP_EncryptUpdate(a->cipher, skip, &outl, skip, (int) (pos % 16)) != 1)
			return -1;
		if (EVP_EncryptUpdate(a->cipher, buf, &outl, buf, (int) len) != 1)
			return -1;
	}
	return 0;
}

static uint16_t le16(const unsigned char *p)
{
	return (uint16_t) (p[0] | p[1] << 8);
}

static uint32_t le32(const unsigned char *p)
{
	return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

static void close_entry(tbx_archive *a)
{
	if (a->zs_ready)
		inflateEnd(&a->zs);
	a->zs_ready = 0;
	if (a->fd >= 0)
		close(a->fd);
	a->fd = -1;
	free(a->in_buf);
	free(a->out_buf);
	a->in_buf = a->out_buf = NULL;
	a->out_pos = a->out_len = 0;
}

static void free_archive(tbx_archive *a)
{
	int i;
	close_entry(a);
	for (i = 0; i < a->entry_count; i++)
		free(a->entries[i].name);
	free(a->entries);
	free(a->path);
	if (a->cipher != NULL)
		EVP_CIPHER_CTX_free(a->cipher);
	free(a);
}

/* Reads the end-of-central-directory record and the central directory into a->entries. */
static const char *read_directory(tbx_archive *a, int fd)
{
	struct stat st;
	if (fstat(fd, &st) != 0 || st.st_size < 22)
		return "not a zip archive: %s";
	off_t tail_len = st.st_size < 22 + 65535 ? st.st_size : 22 + 65535;
	unsigned char *tail = malloc((size_t) tail_len);
	if (tail == NULL || read_at(a, fd, st.st_size - tail_len, tail, (size_t) tail_len) != 0) {
		free(tail);
		return "cannot read archive %s";
	}
	const unsigned char *eocd = NULL;
	off_t i;
	for (i = tail_len - 22; i >= 0; i--) {
		if (le32(tail + i) == 0x06054b50 && i + 22 + le16(tail + i + 20) == tail_len) {
			eocd = tail + i;
			break;
		}
	}
	if (eocd == NULL) {
		free(tail);
		return "not a zip archive or wrong key: %s";
	}
	int count = le16(eocd + 10);
	uint32_t cd_size = le32(eocd + 12), cd_offset = le32(eocd + 16);
	free(tail);
	if ((off_t) cd_offset + cd_size > st.st_size)
		return "bad central directory in %s";

	unsigned char *cd = malloc(cd_size ? cd_size : 1);
	a->entries = calloc((size_t) (count ? count : 1), sizeof(tbx_entry));
	if (cd == NULL || a->entries == NULL || read_at(a, fd, cd_offset, cd, cd_size) != 0) {
		free(cd);
		return "cannot read central directory of %s";
	}
	uint32_t p = 0;
	for (a->entry_count = 0; a->entry_count < count; a->entry_count++) {
		tbx_entry *e = &a->entries[a->entry_count];
		if (p + 46 > cd_size || le32(cd + p) != 0x02014b50) {
			free(cd);
			return "bad central directory in %s";
		}
		int name_len = le16(cd + p + 28);
		if (p + 46 + name_len > cd_size || (e->name = malloc((size_t) name_len + 1)) == NULL) {
			free(cd);
			return "bad central directory in %s";
		}
		memcpy(e->name, cd + p + 46, (size_t) name_len);
		e->name[name_len] = '\0';
		e->method = le16(cd + p + 10);
		e->compressed = le32(cd + p + 20);
		e->size = le32(cd + p + 24);
		e->local_offset = le32(cd + p + 42);
		p += 46 + name_len + le16(cd + p + 30) + le16(cd + p + 32);
	}
	free(cd);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_syvozo_android_jni_TbxZipInputStream_tbxOpenZip(JNIEnv *env,
		jobject self, jstring zipFileName, jbyteArray tbxKey)
{
	tbx_archive *a = calloc(1, sizeof(tbx_archive));
	if (a == NULL) {
		throw_runtime(env, "out of memory%s", NULL);
		return;
	}
	a->fd = -1;
	const char *path = (*env)->GetStringUTFChars(env, zipFileName, NULL);
	if (path == NULL) {
		free(a);
		return;
	}
	a->path = strdup(path);
	(*env)->ReleaseStringUTFChars(env, zipFileName, path);
	if (tbxKey != NULL) {
		a->has_key = 1;
		(*env)->GetByteArrayRegion(env, tbxKey, 0, 32, (jbyte *) a->key);
		a->cipher = EVP_CIPHER_CTX_new();
	}

	const char *error = NULL;
	int fd = a->path != NULL ? open(a->path, O_RDONLY | O_CLOEXEC) : -1;
	if (fd < 0)
		error = "cannot open archive %s";
	else if (a->has_key && a->cipher == NULL)
		error = "no cipher for %s";
	else
		error = read_directory(a, fd);
	if (fd >= 0)
		close(fd);
	if (error != NULL) {
		throw_runtime(env, error, a->path);
		free_archive(a);
		return;
	}
	table_add(env, self, a);
}

JNIEXPORT void JNICALL Java_com_syvozo_android_jni_TbxZipInputStream_tbxCloseZip(JNIEnv *env,
		jobject self)
{
	tbx_archive *a = table_remove(env, self);
	if (a != NULL)
		free_archive(a);
}

JNIEXPORT void JNICALL Java_com_syvozo_android_jni_TbxZipInputStream_tbxOpenFile(JNIEnv *env,
		jobject self, jstring fileNameInZip, jint readBufferSize, jintArray sizes)
{
	tbx_archive *a = table_get(env, self);
	if (a == NULL) {
		throw_runtime(env, "no archive open%s", NULL);
		return;
	}
	close_entry(a);

	const char *name = (*env)->GetStringUTFChars(env, fileNameInZip, NULL);
	if (name == NULL)
		return;
	tbx_entry *e = NULL;
	int i;
	for (i = 0; i < a->entry_count && e == NULL; i++)
		if (strcmp(a->entries[i].name, name) == 0)
			e = &a->entries[i];
	if (e == NULL) {
		throw_runtime(env, "no such entry: %s", name);
		(*env)->ReleaseStringUTFChars(env, fileNameInZip, name);
		return;
	}
	if (e->method != 0 && e->method != 8) {
		throw_runtime(env, "unsupported compression in %s", name);
		(*env)->ReleaseStringUTFChars(env, fileNameInZip, name);
		return;
	}

	unsigned char local[30];
	const char *error = NULL;
	a->fd = open(a->path, O_RDONLY | O_CLOEXEC);
	a->buf_size = readBufferSize > 0 ? readBufferSize : 1 << 14;
	a->in_buf = malloc((size_t) a->buf_size);
	a->out_buf = malloc((size_t) a->buf_size);
	if (a->fd < 0)
		error = "cannot open archive for %s";
	else if (a->in_buf == NULL || a->out_buf == NULL)
		error = "out of memory for %s";
	else if (read_at(a, a->fd, e->local_offset, local, sizeof local) != 0 || le32(local) != 0x04034b50)
		error = "bad local header of %s";
	else if (e->method == 8) {
		memset(&a->zs, 0, sizeof a->zs);
		if (inflateInit2(&a->zs, -MAX_WBITS) != Z_OK)
			error = "cannot inflate %s";
		else
			a->zs_ready = 1;
	}
	if (error != NULL) {
		throw_runtime(env, error, name);
		(*env)->ReleaseStringUTFChars(env, fileNameInZip, name);
		close_entry(a);
		return;
	}
	(*env)->ReleaseStringUTFChars(env, fileNameInZip, name);

	a->method = e->method;
	a->data_pos = (off_t) e->local_offset + 30 + le16(local + 26) + le16(local + 28);
	a->compressed_left = e->compressed;
	a->entry_done = 0;
	jint out[2] = { (jint) e->size, (jint) e->compressed };
	(*env)->SetIntArrayRegion(env, sizes, 0, 2, out);
}

JNIEXPORT void JNICALL Java_com_syvozo_android_jni_TbxZipInputStream_tbxCloseFile(JNIEnv *env,
		jobject self)
{
	tbx_archive *a = table_get(env, self);
	if (a != NULL)
		close_entry(a);
}

/* Decodes the next piece of the entry into out_buf; returns 0 at the entry's end, -1 on error. */
static int refill(tbx_archive *a)
{
	a->out_pos = a->out_len = 0;
	if (a->method == 0) {
		uint32_t n = a->compressed_left < (uint32_t) a->buf_size ? a->compressed_left : (uint32_t) a->buf_size;
		if (n > 0 && read_at(a, a->fd, a->data_pos, a->out_buf, n) != 0)
			return -1;
		a->data_pos += n;
		a->compressed_left -= n;
		a->out_len = (int) n;
		return (int) n;
	}
	while (!a->entry_done) {
		if (a->zs.avail_in == 0 && a->compressed_left > 0) {
			uint32_t n = a->compressed_left < (uint32_t) a->buf_size ? a->compressed_left : (uint32_t) a->buf_size;
			if (read_at(a, a->fd, a->data_pos, a->in_buf, n) != 0)
				return -1;
			a->data_pos += n;
			a->compressed_left -= n;
			a->zs.next_in = a->in_buf;
			a->zs.avail_in = n;
		}
		a->zs.next_out = a->out_buf;
		a->zs.avail_out = (uInt) a->buf_size;
		int ret = inflate(&a->zs, Z_NO_FLUSH);
		a->out_len = a->buf_size - (int) a->zs.avail_out;
		if (ret == Z_STREAM_END)
			a->entry_done = 1;
		else if (ret != Z_OK)
			return -1;	/* bad data, or the compressed data ended before the deflate stream */
		if (a->out_len > 0)
			return a->out_len;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_syvozo_android_jni_TbxZipInputStream_tbxReadBytes(JNIEnv *env,
		jobject self, jbyteArray destinationBuffer, jint offset, jint bytesToRead,
		jintArray leftInTBXBuffer)
{
	tbx_archive *a = table_get(env, self);
	if (a == NULL || a->fd < 0) {
		throw_runtime(env, "no entry open%s", NULL);
		return -1;
	}
	jint done = 0;
	while (done < bytesToRead) {
		if (a->out_pos == a->out_len) {
			int n = refill(a);
			if (n < 0) {
				throw_runtime(env, "corrupt entry data in %s", a->path);
				return -1;
			}
			if (n == 0)
				break;
		}
		int n = a->out_len - a->out_pos;
		if (n > bytesToRead - done)
			n = bytesToRead - done;
		(*env)->SetByteArrayRegion(env, destinationBuffer, offset + done, n, (jbyte *) a->out_buf + a->out_pos);
		a->out_pos += n;
		done += n;
	}
	jint left = a->out_len - a->out_pos;
	(*env)->SetIntArrayRegion(env, leftInTBXBuffer, 0, 1, &left);
	return done > 0 ? done : -1;
}
