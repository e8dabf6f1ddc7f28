/* native-lib: image processing behind com.velvitia.face.paste.HamProcessing */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/*
 * Core routines work on ARGB ints (0xAARRGGBB, as Bitmap.getPixels gives them); the JNI
 * wrappers at the end move pixels in and out only through Bitmap's Java methods. For ALPHA_8
 * masks the mask value is the alpha byte.
 */
typedef uint32_t px;
#define CA(c) ((int)((c) >> 24))
#define CR(c) ((int)(((c) >> 16) & 255))
#define CG(c) ((int)(((c) >> 8) & 255))
#define CB(c) ((int)((c) & 255))

static int clampi(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
static int clampf(float v) { return v < 0 ? 0 : v > 255 ? 255 : (int)(v + 0.5f); }
static px mk(int a, int r, int g, int b)
{
	return ((px)clampi(a) << 24) | ((px)clampi(r) << 16) | ((px)clampi(g) << 8) | (px)clampi(b);
}
static px mkf(int a, float r, float g, float b) { return mk(a, clampf(r), clampf(g), clampf(b)); }
static int luma(int r, int g, int b) { return (77 * r + 150 * g + 29 * b) >> 8; }
static int chan(px c, int k) { return (int)((c >> (16 - 8 * k)) & 255); }
static int imin(int a, int b) { return a < b ? a : b; }
static int imax(int a, int b) { return a > b ? a : b; }

/* {x, y, width, height} of the non-zero (alpha) pixels; all zeros when there are none */
static void bounding_rect(const px *m, int w, int h, int r[4])
{
	int x0 = w, y0 = h, x1 = -1, y1 = -1;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++)
			if (CA(m[y * w + x])) {
				x0 = imin(x0, x); x1 = imax(x1, x);
				y0 = imin(y0, y); y1 = imax(y1, y);
			}
	if (x1 < 0) { r[0] = r[1] = r[2] = r[3] = 0; return; }
	r[0] = x0; r[1] = y0; r[2] = x1 - x0 + 1; r[3] = y1 - y0 + 1;
}

/* separable box blur of one int plane, radius r, edges clamped */
static void blur_plane(int *p, int w, int h, int r)
{
	if (r < 1) return;
	int *t = malloc(sizeof(int) * imax(w, h));
	for (int pass = 0; pass < 2; pass++) {
		int len = pass ? h : w, cnt = pass ? w : h, step = pass ? w : 1, lstep = pass ? 1 : w;
		for (int j = 0; j < cnt; j++) {
			int *row = p + j * lstep;
			long s = 0;
			for (int i = -r; i <= r; i++) s += row[imin(imax(i, 0), len - 1) * step];
			for (int i = 0; i < len; i++) {
				t[i] = (int)(s / (2 * r + 1));
				s += row[imin(i + r + 1, len - 1) * step] - row[imax(i - r, 0) * step];
			}
			for (int i = 0; i < len; i++) row[i * step] = t[i];
		}
	}
	free(t);
}

/* R, G, B planes of an image, blurred with radius r */
static int *blurred_planes(const px *p, int w, int h, int r)
{
	int n = w * h, *q = malloc(sizeof(int) * 3 * n);
	for (int i = 0; i < n; i++) { q[i] = CR(p[i]); q[n + i] = CG(p[i]); q[2 * n + i] = CB(p[i]); }
	for (int k = 0; k < 3; k++) blur_plane(q + k * n, w, h, r);
	return q;
}

/* ---------------------------------------------------------------- paste */

/*
 * Shared set-up of the pastes: the mask's bounds are centred on (cx, cy) of dst (src pixel
 * (x, y) lands on dst (x + ox, y + oy)), and the paste weight a (0..255, src coordinates) is
 * the mask softened inwards at its edge (min of mask and its blur) times the src alpha.
 */
static int *paste_setup(const px *src, const px *mask, int w, int h, int cx, int cy, int *ox, int *oy)
{
	int r[4], n = w * h;
	bounding_rect(mask, w, h, r);
	if (r[2] == 0) return NULL;
	*ox = cx - (r[0] + r[2] / 2);
	*oy = cy - (r[1] + r[3] / 2);
	int *a = malloc(sizeof(int) * n);
	for (int i = 0; i < n; i++) a[i] = CA(mask[i]);
	blur_plane(a, w, h, imax(1, imin(r[2], r[3]) / 30));
	for (int i = 0; i < n; i++) {
		int m = CA(mask[i]);
		a[i] = imin(a[i], m) * CA(src[i]) / 255;
	}
	return a;
}

static float bilerp(const float *v, int cw, int ch, float fx, float fy)
{
	fx = fx < 0 ? 0 : fx > cw - 1 ? cw - 1 : fx;
	fy = fy < 0 ? 0 : fy > ch - 1 ? ch - 1 : fy;
	int x0 = (int)fx, y0 = (int)fy, x1 = imin(x0 + 1, cw - 1), y1 = imin(y0 + 1, ch - 1);
	float tx = fx - x0, ty = fy - y0;
	return (v[y0 * cw + x0] * (1 - tx) + v[y0 * cw + x1] * tx) * (1 - ty)
	     + (v[y1 * cw + x0] * (1 - tx) + v[y1 * cw + x1] * tx) * ty;
}

/*
 * Seamless paste (membrane / Poisson-like cloning): the colour difference dst - src along the
 * border of the mask region is interpolated harmonically over the region (SOR on a grid of at
 * most 64 cells a side, then bilinear), added to src, and the result blended into dst with the
 * soft mask. The pasted face keeps its detail but takes on dst's light at the seam.
 */
static int paste_seamless(px *dst, const px *src, const px *mask, int w, int h, int cx, int cy)
{
	int ox, oy, n = w * h;
	int *a = paste_setup(src, mask, w, h, cx, cy, &ox, &oy);
	if (!a) return 0;
	unsigned char *in = calloc(n, 1);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int i = y * w + x, X = x + ox, Y = y + oy;
			in[i] = CA(mask[i]) >= 128 && CA(src[i]) > 0 && X >= 0 && X < w && Y >= 0 && Y < h;
		}
	int s = imax(1, (imax(w, h) + 63) / 64), cw = (w + s - 1) / s, ch = (h + s - 1) / s, cn = cw * ch;
	float *v = calloc(3 * cn, sizeof(float));
	int *cnt = calloc(cn, sizeof(int));
	unsigned char *st = calloc(cn, 1); /* 0 outside, 1 free, 2 fixed (border), 3 filled later */
	double g[3] = {0, 0, 0};
	long gc = 0;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int i = y * w + x, c = (y / s) * cw + x / s;
			if (!in[i]) continue;
			st[c] = 1;
			if (x == 0 || y == 0 || x == w - 1 || y == h - 1 || !in[i - 1] || !in[i + 1] || !in[i - w] || !in[i + w]) {
				px d = dst[(y + oy) * w + x + ox];
				for (int k = 0; k < 3; k++) {
					float df = (float)(chan(d, k) - chan(src[i], k));
					v[k * cn + c] += df; g[k] += df;
				}
				cnt[c]++; gc++;
			}
		}
	if (gc == 0) { free(a); free(in); free(v); free(cnt); free(st); return 0; }
	for (int c = 0; c < cn; c++)
		for (int k = 0; k < 3; k++) {
			if (cnt[c]) v[k * cn + c] /= cnt[c];
			else if (st[c]) v[k * cn + c] = (float)(g[k] / gc);
		}
	for (int c = 0; c < cn; c++) if (cnt[c]) st[c] = 2;
	static const int dx[4] = {-1, 1, 0, 0}, dy[4] = {0, 0, -1, 1};
	for (int it = 0; it < 600; it++) {
		float md = 0;
		for (int c = 0; c < cn; c++) {
			if (st[c] != 1) continue;
			int x = c % cw, y = c / cw, nn = 0;
			float sum[3] = {0, 0, 0};
			for (int d = 0; d < 4; d++) {
				int X = x + dx[d], Y = y + dy[d];
				if (X < 0 || Y < 0 || X >= cw || Y >= ch || !st[Y * cw + X]) continue;
				for (int k = 0; k < 3; k++) sum[k] += v[k * cn + Y * cw + X];
				nn++;
			}
			if (!nn) continue;
			for (int k = 0; k < 3; k++) {
				float o = v[k * cn + c], nv = o + 1.7f * (sum[k] / nn - o);
				v[k * cn + c] = nv;
				if (fabsf(nv - o) > md) md = fabsf(nv - o);
			}
		}
		if (md < 0.02f) break;
	}
	/* cells outside the region take their neighbours' values, so the bilinear lookup at the
	   soft edge stays continuous */
	for (int changed = 1; changed;) {
		changed = 0;
		for (int c = 0; c < cn; c++) {
			if (st[c]) continue;
			int x = c % cw, y = c / cw, nn = 0;
			float sum[3] = {0, 0, 0};
			for (int d = 0; d < 4; d++) {
				int X = x + dx[d], Y = y + dy[d];
				if (X < 0 || Y < 0 || X >= cw || Y >= ch || !st[Y * cw + X] || st[Y * cw + X] == 4) continue;
				for (int k = 0; k < 3; k++) sum[k] += v[k * cn + Y * cw + X];
				nn++;
			}
			if (nn) { for (int k = 0; k < 3; k++) v[k * cn + c] = sum[k] / nn; st[c] = 4; changed = 1; }
		}
		for (int c = 0; c < cn; c++) if (st[c] == 4) st[c] = 3;
	}
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int i = y * w + x, X = x + ox, Y = y + oy, al = a[i];
			if (!al || X < 0 || X >= w || Y < 0 || Y >= h) continue;
			float fx = (x + 0.5f) / s - 0.5f, fy = (y + 0.5f) / s - 0.5f, o[3];
			px d = dst[Y * w + X];
			for (int k = 0; k < 3; k++) {
				float c = chan(src[i], k) + bilerp(v + k * cn, cw, ch, fx, fy);
				c = c < 0 ? 0 : c > 255 ? 255 : c;
				o[k] = (c * al + chan(d, k) * (255 - al)) / 255.0f;
			}
			dst[Y * w + X] = mkf(CA(d), o[0], o[1], o[2]);
		}
	free(a); free(in); free(v); free(cnt); free(st);
	return 1;
}

/* HLS with h, l, s in 0..1 */
static void rgb2hls(int r, int g, int b, float *h, float *l, float *s)
{
	float R = r / 255.f, G = g / 255.f, B = b / 255.f;
	float mx = fmaxf(R, fmaxf(G, B)), mn = fminf(R, fminf(G, B)), d = mx - mn;
	*l = (mx + mn) / 2;
	if (d <= 0) { *h = 0; *s = 0; return; }
	*s = *l > 0.5f ? d / (2 - mx - mn) : d / (mx + mn);
	float hh = mx == R ? (G - B) / d + (G < B ? 6 : 0) : mx == G ? (B - R) / d + 2 : (R - G) / d + 4;
	*h = hh / 6;
}
static float hue2(float p, float q, float t)
{
	if (t < 0) t += 1;
	if (t > 1) t -= 1;
	if (t < 1 / 6.f) return p + (q - p) * 6 * t;
	if (t < 0.5f) return q;
	if (t < 2 / 3.f) return p + (q - p) * (2 / 3.f - t) * 6;
	return p;
}
static void hls2rgb(float h, float l, float s, float o[3])
{
	if (s <= 0) { o[0] = o[1] = o[2] = l * 255; return; }
	float q = l < 0.5f ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
	o[0] = hue2(p, q, h + 1 / 3.f) * 255; o[1] = hue2(p, q, h) * 255; o[2] = hue2(p, q, h - 1 / 3.f) * 255;
}

/*
 * Colour-matched paste: inside the mask, src's hue is turned by the difference of the mean
 * hues (fading for hues far from src's mean), its lightness mapped to dst's mean and spread, its saturation scaled to dst's mean
 * (statistics of src and of the dst skin it covers); then blended in with the soft mask.
 */
static int paste_hls(px *dst, const px *src, const px *mask, int w, int h, int cx, int cy)
{
	int ox, oy;
	int *a = paste_setup(src, mask, w, h, cx, cy, &ox, &oy);
	if (!a) return 0;
	double hv[2][2] = {{0, 0}, {0, 0}}, ls[2] = {0, 0}, l2[2] = {0, 0}, ss[2] = {0, 0};
	long cnt = 0;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int i = y * w + x, X = x + ox, Y = y + oy;
			if (CA(mask[i]) < 128 || !CA(src[i]) || X < 0 || X >= w || Y < 0 || Y >= h) continue;
			px c[2] = {src[i], dst[Y * w + X]};
			for (int j = 0; j < 2; j++) {
				float hh, l, s;
				rgb2hls(CR(c[j]), CG(c[j]), CB(c[j]), &hh, &l, &s);
				hv[j][0] += s * cos(2 * M_PI * hh); hv[j][1] += s * sin(2 * M_PI * hh);
				ls[j] += l; l2[j] += l * l; ss[j] += s;
			}
			cnt++;
		}
	if (!cnt) { free(a); return 0; }
	float dh = 0, hs = 0, kl = 1, ks = 1, lm[2], sd[2];
	if (hypot(hv[0][0], hv[0][1]) > 1e-6 * cnt && hypot(hv[1][0], hv[1][1]) > 1e-6 * cnt) {
		hs = (float)(atan2(hv[0][1], hv[0][0]) / (2 * M_PI));
		hs -= floorf(hs);
		dh = (float)((atan2(hv[1][1], hv[1][0]) - atan2(hv[0][1], hv[0][0])) / (2 * M_PI));
	}
	for (int j = 0; j < 2; j++) {
		lm[j] = (float)(ls[j] / cnt);
		sd[j] = (float)sqrt(fmax(0, l2[j] / cnt - lm[j] * lm[j]));
	}
	if (sd[0] > 1e-3f) kl = fminf(2, fmaxf(0.5f, sd[1] / sd[0]));
	if (ss[0] > 1e-3 * cnt) ks = fminf(4, fmaxf(0.25f, (float)(ss[1] / ss[0])));
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int i = y * w + x, X = x + ox, Y = y + oy, al = a[i];
			if (!al || X < 0 || X >= w || Y < 0 || Y >= h) continue;
			float hh, l, s, o[3];
			rgb2hls(CR(src[i]), CG(src[i]), CB(src[i]), &hh, &l, &s);
			float hd = fabsf(hh - hs); /* the shift fades for hues far from src's mean (eyes, lips) */
			hd = fminf(hd, 1 - hd);
			hh += dh * expf(-hd * hd / 0.02f); hh -= floorf(hh);
			l = fminf(1, fmaxf(0, lm[1] + (l - lm[0]) * kl));
			s = fminf(1, s * ks);
			hls2rgb(hh, l, s, o);
			px d = dst[Y * w + X];
			for (int k = 0; k < 3; k++) o[k] = (o[k] * al + chan(d, k) * (255 - al)) / 255.0f;
			dst[Y * w + X] = mkf(CA(d), o[0], o[1], o[2]);
		}
	free(a);
	return 1;
}

/*
 * Outline style: a sticker border along the inside of the mask edge, a thin dark line at the
 * very edge and a white band (about 1/40 of the region's smaller side, at least 2 px) inside it.
 */
static void outline(px *src, const px *mask, int w, int h)
{
	int r[4], n = w * h;
	bounding_rect(mask, w, h, r);
	if (!r[2]) return;
	int bw = imax(2, imin(r[2], r[3]) / 40), *d = malloc(sizeof(int) * n);
	for (int i = 0; i < n; i++) d[i] = CA(mask[i]) >= 128 ? 1 << 20 : 0;
	/* 3-4 chamfer distance to the outside (the image border counts as outside) */
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int i = y * w + x, v = d[i];
			if (!v) continue;
			if (x == 0 || y == 0 || x == w - 1 || y == h - 1) v = imin(v, 3);
			else v = imin(v, imin(imin(d[i - 1] + 3, d[i - w] + 3), imin(d[i - w - 1] + 4, d[i - w + 1] + 4)));
			d[i] = v;
		}
	for (int y = h - 1; y >= 0; y--)
		for (int x = w - 1; x >= 0; x--) {
			int i = y * w + x, v = d[i];
			if (!v || x == 0 || y == 0 || x == w - 1 || y == h - 1) continue;
			d[i] = imin(v, imin(imin(d[i + 1] + 3, d[i + w] + 3), imin(d[i + w + 1] + 4, d[i + w - 1] + 4)));
		}
	for (int i = 0; i < n; i++) {
		if (!CA(mask[i])) continue;
		float dist = d[i] / 3.0f;
		if (dist <= 1.5f) src[i] = mk(CA(src[i]), 40, 40, 40);
		else if (dist <= bw + 1.5f) src[i] = mk(CA(src[i]), 255, 255, 255);
	}
	free(d);
}

/* src alpha := mask value (over the common area) */
static void alpha_mask(px *src, int w, int h, const px *mask, int mw, int mh)
{
	for (int y = 0; y < imin(h, mh); y++)
		for (int x = 0; x < imin(w, mw); x++) {
			px *p = &src[y * w + x];
			*p = (*p & 0xFFFFFFu) | ((px)CA(mask[y * mw + x]) << 24);
		}
}

/* ---------------------------------------------------------------- effects */

static void saturate(float *r, float *g, float *b, float k)
{
	float y = 0.299f * *r + 0.587f * *g + 0.114f * *b;
	*r = y + (*r - y) * k; *g = y + (*g - y) * k; *b = y + (*b - y) * k;
}

static void sepia(int r, int g, int b, float o[3])
{
	o[0] = 0.393f * r + 0.769f * g + 0.189f * b;
	o[1] = 0.349f * r + 0.686f * g + 0.168f * b;
	o[2] = 0.272f * r + 0.534f * g + 0.131f * b;
}

/* likeness of a colour to skin (YCbCr box with a soft edge), 0..1 */
static float skin_weight(int r, int g, int b)
{
	float cb = 128 - 0.169f * r - 0.331f * g + 0.5f * b, cr = 128 + 0.5f * r - 0.419f * g - 0.081f * b;
	float d = fmaxf(0, fmaxf(77 - cb, cb - 127)) / 15 + fmaxf(0, fmaxf(133 - cr, cr - 173)) / 15;
	return fmaxf(0, 1 - d);
}

/* contrast-limited adaptive histogram equalisation of the luminance, 8x8 tiles,
   clip limit = level (2 when <= 0) times the mean bin height */
static void clahe(px *p, int w, int h, int level)
{
	int tw = (w + 7) / 8, th = (h + 7) / 8, nx = (w + tw - 1) / tw, ny = (h + th - 1) / th;
	unsigned char *lut = malloc((size_t)nx * ny * 256);
	for (int ty = 0; ty < ny; ty++)
		for (int tx = 0; tx < nx; tx++) {
			int hist[256] = {0}, area = 0;
			for (int y = ty * th; y < imin(h, ty * th + th); y++)
				for (int x = tx * tw; x < imin(w, tx * tw + tw); x++) {
					px c = p[y * w + x];
					hist[luma(CR(c), CG(c), CB(c))]++; area++;
				}
			int clip = imax(1, (level > 0 ? level : 2) * area / 256), excess = 0;
			for (int k = 0; k < 256; k++) if (hist[k] > clip) { excess += hist[k] - clip; hist[k] = clip; }
			for (int k = 0; k < 256; k++) hist[k] += excess / 256 + (k < excess % 256);
			for (int k = 0, cdf = 0; k < 256; k++) {
				cdf += hist[k];
				lut[(ty * nx + tx) * 256 + k] = (unsigned char)clampi(cdf * 255 / area);
			}
		}
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			px c = p[y * w + x];
			int l = luma(CR(c), CG(c), CB(c));
			float gx = (x + 0.5f) / tw - 0.5f, gy = (y + 0.5f) / th - 0.5f;
			gx = gx < 0 ? 0 : gx > nx - 1 ? nx - 1 : gx;
			gy = gy < 0 ? 0 : gy > ny - 1 ? ny - 1 : gy;
			int x0 = (int)gx, y0 = (int)gy, x1 = imin(x0 + 1, nx - 1), y1 = imin(y0 + 1, ny - 1);
			float fx = gx - x0, fy = gy - y0;
			float nl = (lut[(y0 * nx + x0) * 256 + l] * (1 - fx) + lut[(y0 * nx + x1) * 256 + l] * fx) * (1 - fy)
			         + (lut[(y1 * nx + x0) * 256 + l] * (1 - fx) + lut[(y1 * nx + x1) * 256 + l] * fx) * fy;
			float dl = nl - l;
			p[y * w + x] = mkf(CA(c), CR(c) + dl, CG(c) + dl, CB(c) + dl);
		}
	free(lut);
}

/* skin styles (type 2000): 5 snow, 10 red, 16 sepia, 17 whitening, anything else (15) default */
static void skin_style(px *p, int w, int h, int code)
{
	int n = w * h, *b = NULL;
	if (code != 5 && code != 10 && code != 16 && code != 17)
		b = blurred_planes(p, w, h, imax(1, imin(w, h) / 150));
	for (int i = 0; i < n; i++) {
		int a = CA(p[i]), r = CR(p[i]), g = CG(p[i]), bl = CB(p[i]);
		float k = 0.35f + 0.65f * skin_weight(r, g, bl), o[3] = {r, g, bl};
		switch (code) {
		case 5: /* snow: pale, bright and cool */
			for (int j = 0; j < 3; j++) o[j] = 255 - (255 - o[j]) * 0.65f;
			saturate(&o[0], &o[1], &o[2], 0.55f);
			o[0] -= 8; o[2] += 14;
			break;
		case 10: /* red: rosy, warmer skin */
			o[0] += k * (o[0] * 0.15f + 14); o[1] -= k * o[1] * 0.05f; o[2] -= k * o[2] * 0.03f;
			break;
		case 16: /* sepia, with a trace of the original colour */
			sepia(r, g, bl, o);
			for (int j = 0; j < 3; j++) o[j] = o[j] * 0.75f + chan(p[i], j) * 0.25f;
			break;
		case 17: /* whitening: lighter, less saturated skin */
			for (int j = 0; j < 3; j++) o[j] = 255 * powf(o[j] / 255, 1 - 0.4f * k);
			saturate(&o[0], &o[1], &o[2], 1 - 0.3f * k);
			break;
		default: { /* natural: smoothed skin, slightly brighter and warmer */
			float diff = fabsf((float)(b[i] - r)) + fabsf((float)(b[n + i] - g)) + fabsf((float)(b[2 * n + i] - bl));
			float t = fmaxf(0, 1 - diff / 60) * k;
			for (int j = 0; j < 3; j++) {
				o[j] += (b[j * n + i] - o[j]) * t;
				o[j] += (255 - o[j]) * 0.08f * k;
			}
			o[0] += 5 * k;
		}
		}
		p[i] = mkf(a, o[0], o[1], o[2]);
	}
	free(b);
}

/*
 * nativeEffectProcess: 1 sharpen, 2 CLAHE (level p1), 5 mild, 9 sepia, 1000 default,
 * 1001 classic, 1002 comparison, 1003 oude, 2000 skin style p1. Other types leave p as is.
 */
static void effect(px *p, int w, int h, int type, int p1, int p2)
{
	int n = w * h, *b = NULL;
	(void)p2;
	if (type == 2) { clahe(p, w, h, p1); return; }
	if (type == 2000) { skin_style(p, w, h, p1); return; }
	if (type == 1) b = blurred_planes(p, w, h, 1);
	if (type == 5) b = blurred_planes(p, w, h, imax(2, imin(w, h) / 60));
	int lo = 0, hi = 255;
	if (type == 1000) { /* 1% / 99% luminance percentiles for the level stretch */
		long hist[256] = {0}, acc = 0;
		for (int i = 0; i < n; i++) hist[luma(CR(p[i]), CG(p[i]), CB(p[i]))]++;
		for (lo = 0; lo < 255 && (acc += hist[lo]) <= n / 100; lo++) ;
		for (acc = 0, hi = 255; hi > 0 && (acc += hist[hi]) <= n / 100; hi--) ;
		if (hi - lo < 16) { lo = 0; hi = 255; }
	}
	for (int i = 0; i < n; i++) {
		int a = CA(p[i]), r = CR(p[i]), g = CG(p[i]), bl = CB(p[i]), y = luma(r, g, bl);
		float o[3] = {r, g, bl};
		switch (type) {
		case 1: /* sharpen: unsharp mask, 3x3 */
			for (int j = 0; j < 3; j++) o[j] += o[j] - b[j * n + i];
			break;
		case 5: /* mild: soft glow (screen with a blurred copy), lower saturation */
			for (int j = 0; j < 3; j++) {
				float bb = b[j * n + i];
				o[j] = o[j] * 0.55f + (255 - (255 - o[j]) * (255 - bb) / 255) * 0.45f;
			}
			saturate(&o[0], &o[1], &o[2], 0.85f);
			break;
		case 9: /* sepia */
			sepia(r, g, bl, o);
			break;
		case 1000: /* default: auto levels, a little more contrast and colour */
			for (int j = 0; j < 3; j++) {
				float t = fminf(1, fmaxf(0, (o[j] - lo) / (float)(hi - lo)));
				o[j] = o[j] * 0.4f + 153 * (t * 0.7f + t * t * (3 - 2 * t) * 0.3f);
			}
			saturate(&o[0], &o[1], &o[2], 1.2f);
			break;
		case 1001: /* classic: faded film, lifted blacks, soft whites, warm and muted */
			for (int j = 0; j < 3; j++) {
				float t = o[j] / 255;
				o[j] = 34 + 190 * (t * 0.4f + t * t * (3 - 2 * t) * 0.6f);
			}
			saturate(&o[0], &o[1], &o[2], 0.55f);
			o[0] += 18; o[1] += 6; o[2] -= 22;
			break;
		case 1002: /* comparison: dim monochrome around the untouched spot */
			o[0] = o[1] = o[2] = y * 0.55f;
			break;
		case 1003: { /* oude: old photo, flat yellowed monotone with a dark vignette */
			float x = (i % w) / (float)w - 0.5f, yy = (i / w) / (float)h - 0.5f;
			float v = 1 - 1.1f * (x * x + yy * yy), t = 40 + y * 0.7f;
			o[0] = (t * 1.08f + 10) * v + r * 0.1f;
			o[1] = (t * 0.95f + 4) * v + g * 0.1f;
			o[2] = (t * 0.68f) * v + bl * 0.1f;
			break;
		}
		default:
			break;
		}
		p[i] = mkf(a, o[0], o[1], o[2]);
	}
	free(b);
}

/* ---------------------------------------------------------------- table filter */

/*
 * The four int tables of a FilterParams, in the order HamProcessing passes them; each is a
 * 256-entry lookup (a null or shorter table counts as identity):
 *   t[0] ytable          Y -> Y  tone curve on the luminance
 *   t[1] ytableSoftLight Y -> Y  second curve applied after t[0] (contrast / soft light)
 *   t[2] uvTableY        Y -> chroma gain in 1/256 (256 = unchanged), looked up by the new Y
 *   t[3] uvTableUV       U or V (0..255, 128 neutral) -> new U or V, before the gain
 * Pixels go RGB -> YUV (BT.601, full range) -> tables -> RGB; alpha is kept.
 */
typedef struct { const int *t[4]; int len[4]; } tables;

static int tab(const tables *T, int k, int i, int idv)
{
	return T->t[k] && T->len[k] >= 256 ? T->t[k][i] : idv;
}

static void table_filter(const px *src, px *dst, int n, const tables *T)
{
	for (int i = 0; i < n; i++) {
		int r = CR(src[i]), g = CG(src[i]), b = CB(src[i]);
		float Y = 0.299f * r + 0.587f * g + 0.114f * b;
		float U = 128 - 0.169f * r - 0.331f * g + 0.5f * b, V = 128 + 0.5f * r - 0.419f * g - 0.081f * b;
		int yi = clampf(Y), y1 = clampi(tab(T, 0, yi, yi)), y2 = clampi(tab(T, 1, y1, y1));
		float ny = y2 == yi ? Y : (float)y2, gain = tab(T, 2, y2, 256) / 256.0f;
		int ui = clampf(U), vi = clampf(V);
		float u = ((T->t[3] && T->len[3] >= 256) ? tab(T, 3, ui, ui) : U) - 128;
		float v = ((T->t[3] && T->len[3] >= 256) ? tab(T, 3, vi, vi) : V) - 128;
		u *= gain; v *= gain;
		dst[i] = mkf(CA(src[i]), ny + 1.402f * v, ny - 0.344f * u - 0.714f * v, ny + 1.772f * u);
	}
}

/* ---------------------------------------------------------------- JNI */

/* the bitmap's pixels as ARGB ints (malloc'd), through Bitmap.getPixels */
static px *get_px(JNIEnv *env, jobject bmp, int *w, int *h)
{
	if (!bmp) return NULL;
	jclass c = (*env)->GetObjectClass(env, bmp);
	*w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
	if ((*env)->ExceptionCheck(env)) return NULL;
	*h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return NULL;
	jintArray arr = (*env)->NewIntArray(env, *w * *h);
	if (!arr) return NULL;
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"),
			arr, 0, *w, 0, 0, *w, *h);
	if ((*env)->ExceptionCheck(env)) return NULL;
	px *p = malloc(sizeof(px) * *w * *h);
	(*env)->GetIntArrayRegion(env, arr, 0, *w * *h, (jint *)p);
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, c);
	return p;
}

/* writes w*h ARGB ints back through Bitmap.setPixels */
static void set_px(JNIEnv *env, jobject bmp, const px *p, int w, int h)
{
	jclass c = (*env)->GetObjectClass(env, bmp);
	jintArray arr = (*env)->NewIntArray(env, w * h);
	if (!arr) return;
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, (const jint *)p);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"),
			arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, c);
}

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_velvitia_face_paste_HamProcessing_##name

JNIFN(jintArray, nativeGetBoundingRect)(JNIEnv *env, jclass cls, jobject image)
{
	int w, h, r[4] = {0, 0, 0, 0};
	px *m = get_px(env, image, &w, &h);
	if (m) { bounding_rect(m, w, h, r); free(m); }
	if ((*env)->ExceptionCheck(env)) return NULL;
	jintArray out = (*env)->NewIntArray(env, 4);
	if (out) (*env)->SetIntArrayRegion(env, out, 0, 4, (const jint *)r);
	return out;
}

/* loads dst, src and mask (all the same size) for a paste; NULL when any fails */
static px *load3(JNIEnv *env, jobject d, jobject s, jobject m, px **sp, px **mp, int *w, int *h)
{
	int w2, h2, w3, h3;
	px *dp = get_px(env, d, w, h);
	*sp = dp ? get_px(env, s, &w2, &h2) : NULL;
	*mp = *sp ? get_px(env, m, &w3, &h3) : NULL;
	if (*mp && w2 == *w && w3 == *w && h2 == *h && h3 == *h) return dp;
	free(dp); free(*sp); free(*mp);
	return NULL;
}

JNIFN(jint, nativeProcessPaste)(JNIEnv *env, jclass cls, jobject dst, jobject src, jobject mask, jint cx, jint cy)
{
	int w, h, ok = 0;
	px *s, *m, *d = load3(env, dst, src, mask, &s, &m, &w, &h);
	if (!d) return 0;
	if (paste_seamless(d, s, m, w, h, cx, cy)) { set_px(env, dst, d, w, h); ok = 1; }
	free(d); free(s); free(m);
	return ok;
}

JNIFN(void, nativeProcessHLSPaste)(JNIEnv *env, jclass cls, jobject dst, jobject src, jobject mask, jint cx, jint cy)
{
	int w, h;
	px *s, *m, *d = load3(env, dst, src, mask, &s, &m, &w, &h);
	if (!d) return;
	if (paste_hls(d, s, m, w, h, cx, cy)) set_px(env, dst, d, w, h);
	free(d); free(s); free(m);
}

JNIFN(void, nativeProcessOutlinePaste)(JNIEnv *env, jclass cls, jobject src, jobject mask)
{
	int w, h, mw, mh;
	px *p = get_px(env, src, &w, &h), *m = p ? get_px(env, mask, &mw, &mh) : NULL;
	if (m && mw == w && mh == h) { outline(p, m, w, h); set_px(env, src, p, w, h); }
	free(p); free(m);
}

JNIFN(void, nativeApplyAlphaMask)(JNIEnv *env, jclass cls, jobject image, jobject mask)
{
	int w, h, mw, mh;
	px *p = get_px(env, image, &w, &h), *m = p ? get_px(env, mask, &mw, &mh) : NULL;
	if (m) { alpha_mask(p, w, h, m, mw, mh); set_px(env, image, p, w, h); }
	free(p); free(m);
}

JNIFN(void, nativeEffectProcess)(JNIEnv *env, jclass cls, jobject image, jint type, jint p1, jint p2)
{
	int w, h;
	px *p = get_px(env, image, &w, &h);
	if (!p) return;
	effect(p, w, h, type, p1, p2);
	set_px(env, image, p, w, h);
	free(p);
}

/* filtered copy of image's pixels, or NULL */
static px *filtered(JNIEnv *env, jobject image, jintArray a0, jintArray a1, jintArray a2, jintArray a3, int *w, int *h)
{
	jintArray arrs[4] = {a0, a1, a2, a3};
	tables T;
	px *p = get_px(env, image, w, h);
	if (!p) return NULL;
	for (int k = 0; k < 4; k++) {
		T.t[k] = arrs[k] ? (*env)->GetIntArrayElements(env, arrs[k], NULL) : NULL;
		T.len[k] = T.t[k] ? (*env)->GetArrayLength(env, arrs[k]) : 0;
	}
	table_filter(p, p, *w * *h, &T);
	for (int k = 0; k < 4; k++)
		if (T.t[k]) (*env)->ReleaseIntArrayElements(env, arrs[k], (jint *)T.t[k], JNI_ABORT);
	return p;
}

JNIFN(void, nativeApplyFilter)(JNIEnv *env, jclass cls, jobject image, jobject bg,
		jintArray a0, jintArray a1, jintArray a2, jintArray a3)
{
	int w, h, bw, bh;
	px *p = filtered(env, image, a0, a1, a2, a3, &w, &h), *d = p ? get_px(env, bg, &bw, &bh) : NULL;
	if (d) {
		for (int y = 0; y < imin(h, bh); y++) memcpy(d + y * bw, p + y * w, sizeof(px) * imin(w, bw));
		set_px(env, bg, d, bw, bh);
	}
	free(p); free(d);
}

/*
 * Writes the filtered image as the thumbnail JPEG <path><type>.jpg (the name ProcessActivity
 * gives the thumbnail of filter uid `type` under the preview prefix), through
 * Bitmap.createBitmap + Bitmap.compress(JPEG, 90, FileOutputStream). A file that cannot be
 * written is skipped.
 */
JNIFN(void, nativeMakeFilterPreview)(JNIEnv *env, jclass cls, jobject image, jstring path, jint type,
		jintArray a0, jintArray a1, jintArray a2, jintArray a3)
{
	int w, h;
	px *p = filtered(env, image, a0, a1, a2, a3, &w, &h);
	if (!p || !path) { free(p); return; }
	jobject bmp = NULL, fos = NULL;
	jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass cc = bc ? (*env)->FindClass(env, "android/graphics/Bitmap$Config") : NULL;
	jclass fc = cc ? (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat") : NULL;
	jclass oc = fc ? (*env)->FindClass(env, "java/io/FileOutputStream") : NULL;
	if (!oc) goto done;
	jobject argb = (*env)->GetStaticObjectField(env, cc,
			(*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	if ((*env)->ExceptionCheck(env)) goto done;
	bmp = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
			"(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), w, h, argb);
	if ((*env)->ExceptionCheck(env) || !bmp) goto done;
	set_px(env, bmp, p, w, h);
	if ((*env)->ExceptionCheck(env)) goto done;
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	if (!s) goto done;
	char *fn = malloc(strlen(s) + 16);
	sprintf(fn, "%s%d.jpg", s, (int)type);
	(*env)->ReleaseStringUTFChars(env, path, s);
	jstring jfn = (*env)->NewStringUTF(env, fn);
	free(fn);
	if (!jfn) goto done;
	fos = (*env)->NewObject(env, oc, (*env)->GetMethodID(env, oc, "<init>", "(Ljava/lang/String;)V"), jfn);
	if ((*env)->ExceptionCheck(env) || !fos) goto done;
	jobject jpeg = (*env)->GetStaticObjectField(env, fc,
			(*env)->GetStaticFieldID(env, fc, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
	if ((*env)->ExceptionCheck(env)) goto done;
	(*env)->CallBooleanMethod(env, bmp, (*env)->GetMethodID(env, bc, "compress",
			"(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, 90, fos);
done:
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	if (fos) {
		(*env)->CallVoidMethod(env, fos, (*env)->GetMethodID(env, oc, "close", "()V"));
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	}
	if (bmp) {
		(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "recycle", "()V"));
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	}
	free(p);
}
