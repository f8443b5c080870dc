/*
 * Replacement for com.telveza.Tiff's native half (libtiff_wrapper), which can't be had here.
 * Only the members Tiff.java calls are bound: open, close, getIntTag, setCurPage and dumpToJPG.
 * libtiff reads the file and libjpeg writes the page; file_no indexes the table of open files.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <tiffio.h>
#include <jpeglib.h>

static TIFF **files;
static int file_count;

static void throw_io(JNIEnv *env, const char *message)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static jfieldID int_field(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
}

static TIFF *current(JNIEnv *env, jobject obj)
{
	int no = (*env)->GetIntField(env, obj, int_field(env, obj, "file_no"));
	return no > 0 && no <= file_count ? files[no - 1] : NULL;
}

JNIEXPORT void JNICALL Java_com_telveza_Tiff_Tiff_close(JNIEnv *env, jobject obj)
{
	TIFF *tif = current(env, obj);
	if (tif != NULL) {
		files[(*env)->GetIntField(env, obj, int_field(env, obj, "file_no")) - 1] = NULL;
		TIFFClose(tif);
	}
	(*env)->SetIntField(env, obj, int_field(env, obj, "file_no"), 0);
	(*env)->SetIntField(env, obj, int_field(env, obj, "num_pages"), 0);
}

JNIEXPORT void JNICALL Java_com_telveza_Tiff_Tiff_open(JNIEnv *env, jobject obj, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	TIFF *tif = TIFFOpen(path, "r");
	int no = 0;
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (tif == NULL) {
		throw_io(env, "not a readable TIFF file");
		return;
	}
	Java_com_telveza_Tiff_Tiff_close(env, obj);
	while (no < file_count && files[no] != NULL)
		no++;
	if (no == file_count) {
		files = realloc(files, sizeof(TIFF *) * ++file_count);
	}
	files[no] = tif;
	(*env)->SetIntField(env, obj, int_field(env, obj, "file_no"), no + 1);
	(*env)->SetIntField(env, obj, int_field(env, obj, "num_pages"), TIFFNumberOfDirectories(tif));
}

JNIEXPORT jint JNICALL Java_com_telveza_Tiff_Tiff_getIntTag(JNIEnv *env, jobject obj, jint tag)
{
	TIFF *tif = current(env, obj);
	uint32_t value = 0;
	if (tif != NULL)
		TIFFGetField(tif, (uint32_t) tag, &value);
	return (jint) value;
}

JNIEXPORT jboolean JNICALL Java_com_telveza_Tiff_Tiff_setCurPage(JNIEnv *env, jobject obj, jint page)
{
	TIFF *tif = current(env, obj);
	return tif != NULL && TIFFSetDirectory(tif, (tdir_t) page) ? JNI_TRUE : JNI_FALSE;
}

struct jpeg_failure {
	struct jpeg_error_mgr manager;
	jmp_buf jump;
};

static void jpeg_failed(j_common_ptr info)
{
	longjmp(((struct jpeg_failure *) info->err)->jump, 1);
}

JNIEXPORT void JNICALL Java_com_telveza_Tiff_Tiff_dumpToJPG(JNIEnv *env, jobject obj, jstring name)
{
	TIFF *tif = current(env, obj);
	uint32_t width = 0, height = 0, y, x;
	uint32_t *raster;
	JSAMPLE *row;
	const char *path;
	FILE *out;
	struct jpeg_compress_struct info;
	struct jpeg_failure failure;
	volatile int written = 0;

	if (tif == NULL) {
		throw_io(env, "no TIFF file open");
		return;
	}
	TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width);
	TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &height);
	raster = _TIFFmalloc((tmsize_t) width * height * sizeof(uint32_t));
	row = malloc((size_t) width * 3 + 1);
	if (raster == NULL || row == NULL) {
		_TIFFfree(raster);
		free(row);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "page too large");
		return;
	}
	if (!TIFFReadRGBAImageOriented(tif, width, height, raster, ORIENTATION_TOPLEFT, 0)) {
		_TIFFfree(raster);
		free(row);
		throw_io(env, "the page can't be read");
		return;
	}
	path = (*env)->GetStringUTFChars(env, name, NULL);
	out = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (out != NULL) {
		info.err = jpeg_std_error(&failure.manager);
		failure.manager.error_exit = jpeg_failed;
		if (setjmp(failure.jump) == 0) {
			jpeg_create_compress(&info);
			jpeg_stdio_dest(&info, out);
			info.image_width = width;
			info.image_height = height;
			info.input_components = 3;
			info.in_color_space = JCS_RGB;
			jpeg_set_defaults(&info);
			jpeg_set_quality(&info, 90, TRUE);
			jpeg_start_compress(&info, TRUE);
			for (y = 0; y < height; y++) {
				for (x = 0; x < width; x++) {
					uint32_t pixel = raster[y * width + x];
					row[3 * x] = TIFFGetR(pixel);
					row[3 * x + 1] = TIFFGetG(pixel);
					row[3 * x + 2] = TIFFGetB(pixel);
				}
				jpeg_write_scanlines(&info, &row, 1);
			}
			jpeg_finish_compress(&info);
			written = 1;
		}
		jpeg_destroy_compress(&info);
		if (fclose(out) != 0)
			written = 0;
	}
	_TIFFfree(raster);
	free(row);
	if (!written)
		throw_io(env, "the JPEG file can't be written");
}
