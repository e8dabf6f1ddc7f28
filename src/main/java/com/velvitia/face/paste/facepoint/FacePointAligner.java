/*
 * Reshapes groups of face landmarks (eyes, eyebrows, face outline, mouth, nose) by placing the
 * in-between points at fixed proportions of a few anchor points, and shifts groups of points
 * vertically. Each adjust method copies its group from getPoint into a flat x,y array and rotates
 * it about a pivot so the group's reference axis is level. It then rewrites chosen coordinates,
 * rotates back by the same angle about the same pivot, and stores the point with id n at index n-1
 * of the inherited points list. The methods share points, selectedPoint, faceCenter and angle from
 * FaceInfo2. The outline method reads eye points 31 and 41 and mouth points 64 and 67, so its
 * result depends on whether the eye and mouth adjustments ran first.
 */
package com.velvitia.face.paste.facepoint;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.velvitia.base.faceinfo.FaceInfo;
import com.velvitia.base.faceinfo.FaceInfo2;
import com.velvitia.base.faceinfo.PointArrayUtil;
import com.velvitia.base.util.DebugLog;

/**
 * All four constructors only hand their argument to the matching FaceInfo2 constructor, so the
 * points, faceCenter and angle edited below are whatever FaceInfo2 sets up.
 */
public class FacePointAligner extends FaceInfo2 {

	public FacePointAligner(FaceInfo fi){
		super(fi);
	}
	public FacePointAligner(FaceInfo2 fi){
		super(fi);
	}

	public FacePointAligner(String path) {
		super(path);
	}
	public FacePointAligner(String path, String name) {
		super(path, name);
	}

	/**
	 * 目
	 * @param is_left 左目ならtrue
	 */
	@Override
	public void adjustEyePoints(boolean is_left) {
		// Lid ids per side: if selectedPoint is one of these, the whole vertical correction
		// further down is skipped and every lid keeps its leveled y.
		final int[] left_target = new int[]{32,34,36,38};
		final int[] right_target = new int[]{42,44,46,48};
		int [] target_index;
		int [] check_target;

		final int nose_end;
		final int width;
		final int eye_cen;
		boolean lid_point_selected = false;

		// Left side: x spacing starts at 35, and 31 gives both the width and the other end of the
		// pivot axis. The right side uses 41 and 45 the same way, so eye_cen and width always name
		// the same id.
		if(is_left){
			target_index = LEFT_EYE_INDICES;
			nose_end = 35;
			width = 31;
			eye_cen = 31;
			check_target = left_target;
		}else{
			target_index = RIGHT_EYE_INDICES;
			nose_end = 41;
			width = 45;
			eye_cen = 45;
			check_target = right_target;
		}

		// 選択中の点が上下の点なら縦方向の補正をしない
		for(int lid_id : check_target){
			if(selectedPoint == lid_id){
				lid_point_selected = true;
				break;
			}
		}

		// 基準点のpos_info_list内のインデックス取得
		int std_idx = target_index[0];

		// 目の部分の配列組み立。各点x,yの1次元配列にしておく
		float [] eye = new float[target_index.length*2];
		// 画像の回転用matrix
		Matrix matrix = new Matrix();

		// 目の配列コピー
		for(int i=0;i<target_index.length;i++){
			int pos = target_index[i];
			eye[i*2] = getPoint(pos).x;
			eye[i*2+1] = getPoint(pos).y;
		}


		// Pivot is the midpoint of 31 and 35 (or 45 and 41). A rotation about cen leaves cen
		// fixed, so the leveled cen later written into 39 or 40 is also that point's final image
		// position.
		PointF cen = getMidPoint(eye_cen, nose_end);
		double angle = getAngle(eye_cen, nose_end);
		float degrees = (float) angle;

		matrix.reset();
		// Matrix.postRotate takes degrees, so getAngle's result is used as degrees. Rotating by
		// -degrees here and by +degrees at the end means all edits happen with the eye axis level.
		matrix.postRotate(-degrees, cen.x, cen.y);
		// 角度を0度にする
		matrix.mapPoints(eye);



		if(is_left){
			// Example: x of 35 at 100 and x of 31 at 140 give width 40, so 34 and 36 go to x 110,
			// 33 and 37 to 120, and 32 and 38 to 130. The width is absolute and always added, so
			// the points land between 35 and 31 only when 31 has the larger leveled x.
			int nose_end_idx = (nose_end-std_idx)*2;
			float top_x = eye[nose_end_idx];
			float width_px = Math.abs(eye[(width-std_idx)*2] - top_x);
			float width_px_3q = width_px * 0.75f;

			eye[(34 - std_idx) * 2] = top_x + (width_px * 0.25f);
			eye[(36 - std_idx) * 2] = top_x + (width_px * 0.25f);
			eye[(33 - std_idx) * 2] = top_x + (width_px * 0.5f);
			eye[(37 - std_idx) * 2] = top_x + (width_px * 0.5f);
			eye[(32 - std_idx) * 2] = top_x + width_px_3q;
			eye[(38 - std_idx) * 2] = top_x + width_px_3q;

			// The center point is snapped onto the pivot; only x is rewritten for the other points
			// in this branch.
			eye[(39 - std_idx) * 2] = cen.x;
			eye[(39 - std_idx) * 2 + 1] = cen.y;

			if(!lid_point_selected) {
				// 33 and 37 keep their y and set the lid heights. Example: y35 200, y33 180, y37
				// 215 give height_top 20 and height_bottom 15, so 34 goes to 185.6, 32 to 183.8,
				// 36 to 210.95 and 38 to 209.3.
				int eye_y = nose_end_idx + 1;
				float top_y = eye[eye_y];
				float height_top = top_y - eye[(33 - std_idx) * 2 + 1];
				float height_bottom = eye[(37 - std_idx) * 2 + 1] - top_y;
				// With 37 selected, 34 and 32 keep their y; with 33 selected, 36 and 38 keep
				// theirs.
				if(selectedPoint != 37){
				eye[(34 - std_idx) * 2 + 1] = top_y - ( height_top * 0.72f); // 位置補正
				eye[(32 - std_idx) * 2 + 1] = top_y - ( height_top * 0.81f); // 位置補正
				}
				if(selectedPoint != 33) {
					eye[(36 - std_idx) * 2 + 1] = top_y + (height_bottom * 0.73f); // 位置補正
					eye[(38 - std_idx) * 2 + 1] = top_y + (height_bottom * 0.62f); // 位置補正
				}
			}
		}else{
			// Right eye: x spacing starts from 41, but the vertical reference top_y below is the y
			// of 45, not 41.
			float top_x = eye[(41-std_idx)*2];
			float width_px = Math.abs(top_x - eye[(45-std_idx)*2]);
			float width_px_3q = width_px * 0.75f;

			eye[(42 - std_idx) * 2] = top_x + (width_px * 0.25f);
			eye[(48 - std_idx) * 2] = top_x + (width_px * 0.25f);
			eye[(43 - std_idx) * 2] = top_x + (width_px * 0.5f);
			eye[(47 - std_idx) * 2] = top_x + (width_px * 0.5f);
			eye[(44 - std_idx) * 2] = top_x + width_px_3q;
			eye[(46 - std_idx) * 2] = top_x + width_px_3q;

			eye[(40 - std_idx) * 2] = cen.x;
			eye[(40 - std_idx) * 2 + 1] = cen.y;

			if(!lid_point_selected) {
				float top_y = eye[(45 - std_idx) * 2 + 1];
				float height_top = top_y - eye[(43 - std_idx) * 2 + 1];
				float height_bottom = eye[(47 - std_idx) * 2 + 1] - top_y;

				if(selectedPoint != 47){
					eye[(44 - std_idx) * 2 + 1] = top_y - (height_top * 0.72f); // 位置補正
					eye[(42 - std_idx) * 2 + 1] = top_y - (height_top * 0.81f); // 位置補正
				}
				if(selectedPoint != 43) {
					eye[(46 - std_idx) * 2 + 1] = top_y + (height_bottom * 0.73f); // 位置補正
					eye[(48 - std_idx) * 2 + 1] = top_y + (height_bottom * 0.62f); // 位置補正
				}
			}
		}


		// Undoes the leveling with +degrees about the same cen, so untouched coordinates return to
		// where they started.
		matrix.reset();
		matrix.postRotate(degrees, cen.x, cen.y);
		// 角度を戻す
		matrix.mapPoints(eye);

		// 更新
		for(int i=0;i<target_index.length;i++){
			// Array slot i holds target id target_index[i], which goes to list index id - 1.
			int pos = target_index[i]-1;
			PointF eye_pos = new PointF(eye[i * 2], eye[i * 2+1]);
			points.set(pos, eye_pos);
		}
	}

	/**
	 * 眉
	 *
	 * @param is_left 左眉ならtrue
	 */
	@Override
	protected void adjustEyebrowPoints(boolean is_left){
		final int[] left_target = new int[]{19, 20, 21, 22, 23, 24};
		final int[] right_target = new int[]{25, 26, 27, 28, 29, 30};
		final int[] target = is_left ? left_target : right_target;
		PointF cen;
		double angle;

		// Vertical unit for the brows: a tenth of the 31-to-56 distance. Example: distance 200
		// gives head_width 20 and y_off 18.
		final float head_width = (float) (distance(31, 56) * 0.1f );

		// Left pivots on 24 and 21 with getAngle(24, 21); right pivots on 25 and 28 but passes 28
		// first. 21, 24, 25 and 28 are never moved here.
		if(is_left){
			cen = getMidPoint(24, 21);
			angle = getAngle(24, 21);
		}else{
			cen = getMidPoint(25, 28);
			angle = getAngle(28, 25);
		}
		// 眉配列組み立
		float [] brow = new float[target.length*2];
		// 画像の回転用matrix
		Matrix matrix = new Matrix();

		for(int i=0;i<target.length;i++){
			int pos = target[i];
			brow[i*2] = getPoint(pos).x;
			brow[i*2+1] = getPoint(pos).y;
		}
		float degrees = (float) angle;

		matrix.reset();
		matrix.postRotate(-degrees, cen.x, cen.y);
		// 角度を0度にする
		matrix.mapPoints(brow);

		// 基準点のpos_info_list内のインデックス取得
		int std_idx = target[0];

		if(is_left) {

			// Width is signed, so the points follow whichever way 24 lies from 21. Example: x21
			// 50, x24 110, y21 100, head_width 20: 20 goes to (70, 82), 22 to (70, 98), 19 to (90,
			// 82) and 23 to (90, 99).
			float width = PointArrayUtil.getX(brow, 24, std_idx) - PointArrayUtil.getX(brow, 21, std_idx);
			float width12 = width / 3;
			float y_off = head_width * 0.9f;

			PointArrayUtil.setX(brow,20,std_idx, PointArrayUtil.getX(brow,21, std_idx) + width12);
			PointArrayUtil.setY(brow, 20, std_idx, PointArrayUtil.getY(brow, 21,std_idx) - y_off);

			PointArrayUtil.setX(brow, 22, std_idx, PointArrayUtil.getX(brow, 21, std_idx) + width12);
			PointArrayUtil.setY(brow, 22, std_idx, PointArrayUtil.getY(brow, 21, std_idx) - (head_width * 0.1f));

			PointArrayUtil.setX(brow, 19, std_idx, PointArrayUtil.getX(brow, 21, std_idx) + (2f * width) / 3);
			PointArrayUtil.setY(brow, 19, std_idx, PointArrayUtil.getY(brow, 21,std_idx) - y_off);

			PointArrayUtil.setX(brow, 23, std_idx, PointArrayUtil.getX(brow,21, std_idx) + (2f * width) / 3);
			PointArrayUtil.setY(brow,23, std_idx, PointArrayUtil.getY(brow, 21,std_idx) - (head_width * 0.05f));

		}else {
			// Mirror of the left branch, based on 25 and measured toward 28: 26 and 27 rise by
			// y_off, 30 and 29 rise slightly.
			float width = PointArrayUtil.getX(brow, 28,std_idx) - PointArrayUtil.getX(brow, 25, std_idx);
			float width12 = width / 3;
			float y_off = 0.9f * head_width;

			PointArrayUtil.setX(brow, 26, std_idx, PointArrayUtil.getX(brow, 25,std_idx) + width12);
			PointArrayUtil.setY(brow, 26, std_idx, PointArrayUtil.getY(brow, 25, std_idx) - y_off);

			PointArrayUtil.setX(brow, 30, std_idx, PointArrayUtil.getX(brow, 25,std_idx) +  width12);
			PointArrayUtil.setY(brow, 30, std_idx, PointArrayUtil.getY(brow, 25,std_idx) - (head_width * 0.1f));

			PointArrayUtil.setX(brow, 27, std_idx, PointArrayUtil.getX(brow,25, std_idx) + (2f * width) / 3);
			PointArrayUtil.setY(brow, 27, std_idx, PointArrayUtil.getY(brow, 25,std_idx) - y_off);

			PointArrayUtil.setX(brow, 29, std_idx, PointArrayUtil.getX(brow, 25,std_idx) +  (2f * width) / 3);
			PointArrayUtil.setY(brow, 29, std_idx, PointArrayUtil.getY(brow, 25,std_idx) - (head_width * 0.05f));
		}

		matrix.reset();
		matrix.postRotate(degrees, cen.x, cen.y);
		// 角度を戻す
		matrix.mapPoints(brow);

		// 更新
		for(int i=0;i<target.length;i++){
			// Writes each leveled-then-restored brow point back at list index id - 1.
			int pos = target[i]-1;
			PointF brow_pos = new PointF(brow[i * 2], brow[i * 2+1]);
			points.set(pos, brow_pos);
		}
	}

	/**
	 * 輪郭
	 */
	@Override
	protected void adjustFaceLinePoints(){
		final int[] target = FACE_LINE_INDICES;
		// 基準点のpos_info_list内のインデックス取得
		final int std_idx = target[0];

		// 輪郭配列組み立
		float [] point = new float[target.length*2];
		// 画像の回転用matrix
		final Matrix matrix = new Matrix();

		for(int i=0;i<target.length;i++){
			int pos = target[i];
			point[i*2] = getPoint(pos).x;
			point[i*2+1] = getPoint(pos).y;
		}

		// Uses the shared faceCenter and angle fields as pivot and angle, the same frame
		// shiftPoints levels with.
		final PointF cen = faceCenter;
		final double angle = this.angle;

		matrix.reset();
		matrix.postRotate(-(float) angle, cen.x, cen.y);
		// 角度を0度にする
		matrix.mapPoints(point);

		// 31と41の中点
		final PointF eye_mid = getMidPoint(31, 41);
		final float [] eye_mid_xy = new float[]{eye_mid.x, eye_mid.y};
		// 64と67の中点
		final PointF mouth_mid = getMidPoint(64, 67);
		final float [] mouth_mid_xy = new float[] {mouth_mid.x, mouth_mid.y};

		matrix.mapPoints(eye_mid_xy);
		matrix.mapPoints(mouth_mid_xy);

		// Both measures are taken before any writes; the later y changes to 5 and 9 do not feed
		// back into them.
		float head_width = PointArrayUtil.getX(point, 7,std_idx) - PointArrayUtil.getX(point,5, std_idx);
		float head_height = PointArrayUtil.getY(point, 7,std_idx) - mouth_mid_xy[1];

		// Example: x5 100 and x7 200 give head_width 100, so 6 goes to x 153. A head_height of 100
		// puts 6 and 8 at 9 above y7.
		PointArrayUtil.setX(point,6,std_idx, PointArrayUtil.getX(point,5, std_idx) + (0.53f * head_width));
		PointArrayUtil.setY(point,6,std_idx, PointArrayUtil.getY(point,7, std_idx) - (0.09f * head_height));
		PointArrayUtil.setX(point,8,std_idx, PointArrayUtil.getX(point,9, std_idx) - (0.53f * (PointArrayUtil.getX(point,9, std_idx) - PointArrayUtil.getX(point,7, std_idx))));
		PointArrayUtil.setY(point,8,std_idx, PointArrayUtil.getY(point,7, std_idx) - (0.09f * head_height));

		// 4 and 10 drop to the mouth-mid level; 5 and 9 sit 48% of head_height above 7.
		PointArrayUtil.setY(point,4,std_idx, mouth_mid_xy[1]);
		PointArrayUtil.setY(point,10,std_idx, mouth_mid_xy[1]);

		PointArrayUtil.setY(point,5,std_idx, PointArrayUtil.getY(point,7, std_idx) - (0.48f * head_height));
		PointArrayUtil.setY(point,9,std_idx, PointArrayUtil.getY(point,7, std_idx) - (0.48f * head_height));

		// 4 moves 70% of the way from 5 toward 3, and 10 moves 70% of the way from 9 toward 11.
		PointArrayUtil.setX(point,4,std_idx, PointArrayUtil.getX(point,5, std_idx) - (0.7f * (PointArrayUtil.getX(point,5, std_idx) - PointArrayUtil.getX(point,3, std_idx))));
		PointArrayUtil.setX(point,10,std_idx, PointArrayUtil.getX(point,9, std_idx) + (0.7f * (PointArrayUtil.getX(point,11, std_idx) - PointArrayUtil.getX(point,9, std_idx))));

		PointArrayUtil.setY(point,1,std_idx, eye_mid_xy[1]);
		PointArrayUtil.setY(point,13,std_idx, eye_mid_xy[1]);

		// Example: eye_mid_xy 100 and mouth_mid_xy 160 put 1 and 13 at y 100, 2 and 12 at 120, 3
		// and 11 at 140, and 4 and 10 at 160.
		float third_span = (mouth_mid_xy[1] - eye_mid_xy[1])/3;
		// 2 is placed 60% of the way from 3 toward 1, and 12 the same way from 11 toward 13.
		PointArrayUtil.setX(point,2,std_idx, PointArrayUtil.getX(point,3, std_idx) - (0.6f * (PointArrayUtil.getX(point,3, std_idx) - PointArrayUtil.getX(point,1, std_idx))));
		PointArrayUtil.setY(point,2,std_idx, eye_mid_xy[1] + third_span);

		PointArrayUtil.setX(point,12,std_idx, PointArrayUtil.getX(point,11, std_idx) + (0.6f * (PointArrayUtil.getX(point,13, std_idx) - PointArrayUtil.getX(point,11, std_idx))));
		PointArrayUtil.setY(point,12,std_idx, eye_mid_xy[1] + third_span);

		PointArrayUtil.setY(point,3,std_idx, eye_mid_xy[1] + ((mouth_mid_xy[1] - eye_mid_xy[1]) * 2f / 3));
		PointArrayUtil.setY(point,11,std_idx, eye_mid_xy[1] + ((mouth_mid_xy[1] - eye_mid_xy[1]) * 2f / 3));

		// head_width is reused here as the vertical distance between the eye_mid_xy reference and
		// point 16. The y of 16 is never set, so it keeps its leveled value.
		head_width = eye_mid_xy[1] - PointArrayUtil.getY(point, 16,std_idx);
		// 16 is put on the eye-mid x. 17 and 15 then sit 52% of the way from 16 toward 18 and 14,
		// at 0.906 of the height above the eye line.
		PointArrayUtil.setX(point, 16, std_idx, eye_mid_xy[0]);
		PointArrayUtil.setX(point, 17, std_idx, PointArrayUtil.getX(point,16, std_idx) - (0.52f * (PointArrayUtil.getX(point,16, std_idx) - PointArrayUtil.getX(point,18, std_idx))));
		PointArrayUtil.setY(point, 17, std_idx, eye_mid_xy[1] - (0.906f * head_width));
		float width_15 = PointArrayUtil.getX(point,14, std_idx) - PointArrayUtil.getX(point,16, std_idx);
		PointArrayUtil.setX(point, 15, std_idx, PointArrayUtil.getX(point,16, std_idx) + (0.52f * width_15));
		PointArrayUtil.setY(point, 15, std_idx, eye_mid_xy[1] - (0.906f * head_width));
		// 18 and 14 sit at 0.456 of the eye-to-16 height above the eye line.
		PointArrayUtil.setY(point,18,std_idx, eye_mid_xy[1] - (0.456f * head_width));
		PointArrayUtil.setY(point,14,std_idx, eye_mid_xy[1] - (0.456f * head_width));

		DebugLog.log("--start faceline-------------------------------------------------------------");
		// These calls pass head_width, which now holds the eye-to-16 height and not x7 - x5. The
		// lower pairs use the y of 7 as reference, and the upper pairs use the eye-mid y.
		adjustFaceLinePair(point, point[(7 - std_idx) * 2 + 1], 6,8, std_idx, head_width);
		adjustFaceLinePair(point, point[(7 - std_idx) * 2 + 1], 5, 9, std_idx, head_width);
		// Logged ratios are only printed and never read back into the points.
		DebugLog.logFormat("6x : %f", (point[(7 - std_idx) * 2] - point[(6 - std_idx) * 2]) / width_15);
		DebugLog.log("\t/////////////////////////////////////");
		// Same formula as the reused head_width; it differs only if the calls above moved point
		// 16's y.
		float line_height = eye_mid_xy[1] - point[(16 - std_idx) * 2 + 1];
		adjustFaceLinePair(point, eye_mid_xy[1], 18,14, std_idx, line_height);
		adjustFaceLinePair(point, eye_mid_xy[1], 17,15, std_idx, line_height);
		DebugLog.logFormat("17x : %f", (PointArrayUtil.getX(point,16, std_idx) - PointArrayUtil.getX(point,17, std_idx))/(PointArrayUtil.getX(point,16, std_idx) - PointArrayUtil.getX(point,18, std_idx)));

		// 補正した輪郭座標を補正角度で戻す
		matrix.reset();
		// Rotates back about faceCenter by the same angle.
		matrix.postRotate((float) angle, cen.x, cen.y);
		// 角度を戻す
		matrix.mapPoints(point);

		// 更新
		for(int i=0;i<target.length;i++){
			// Writes each outline point back at list index id - 1.
			int pos = target[i]-1;
			PointF line_pos = new PointF(point[i * 2], point[i * 2+1]);
			points.set(pos, line_pos);
		}
	}

	/**
	 * 口
	 */
	@Override
	protected void adjustMouthPoints() {
		final int[] target = MOUTH_INDICES;
		final int end_corner = 62;
		final int start_corner = 56;

		// Pivot and angle come from 62 and 56. start_corner doubles as the array base, so
		// MOUTH_INDICES must be consecutive ids starting at 56.
		PointF cen = getMidPoint(end_corner,start_corner);
		// cen is the corners' midpoint, so after leveling cen.x lies halfway between 56 and 62,
		// and 64, 67 and 71 are lined up on that x.
		double angle = getAngle(end_corner, start_corner);

		// 口の部分の配列組み立。各点x,yの1次元配列にしておく
		float [] mouth = new float[target.length*2];
		// 画像の回転用matrix
		Matrix matrix = new Matrix();

		for(int i=0;i<target.length;i++){
			int pos = target[i];
			mouth[i*2] = getPoint(pos).x;
			mouth[i*2+1] = getPoint(pos).y;
		}

		matrix.reset();
		matrix.postRotate(-(float) angle, cen.x, cen.y);
		matrix.mapPoints(mouth);

		// Both measures are taken before any writes; 56, 62 and the y of 71 are never moved.
		final float mouth_width = Math.abs(PointArrayUtil.getX(mouth, end_corner, start_corner) - PointArrayUtil.getX(mouth, start_corner, 56));
		final float mouth_height =  Math.abs(PointArrayUtil.getY(mouth, 71, start_corner) - PointArrayUtil.getY(mouth, 59, start_corner));
		// 59 is centered between 58 and 60 as they came in, before those two are rewritten below.
		PointArrayUtil.setX(mouth, 59, start_corner, (PointArrayUtil.getX(mouth, 58, start_corner) + PointArrayUtil.getX(mouth, 60, start_corner)) / 2f);
		PointArrayUtil.setX(mouth, 64, start_corner, cen.x);
		// Example: y59 280 and y71 330 give mouth_height 50, putting 64 at y 295 and 67 at y 310.
		PointArrayUtil.setY(mouth, 64, start_corner,  PointArrayUtil.getY(mouth, 59, start_corner) + (0.3f*mouth_height));
		PointArrayUtil.setX(mouth, 67, start_corner,  cen.x);
		PointArrayUtil.setY(mouth, 67, start_corner,  PointArrayUtil.getY(mouth, 59, start_corner) + (0.6f*mouth_height));
		PointArrayUtil.setX(mouth, 71, start_corner,  cen.x);

		// Example: y56 300 and y59 280 give lip_rise 20, so 57 goes to y 288 and 58 to y 276.
		// mouth_width is abs, added from 56 and subtracted from 62, so both sides step inward only
		// when 62 lies at larger x.
		final float lip_rise = PointArrayUtil.getY(mouth, start_corner, start_corner) - PointArrayUtil.getY(mouth, 59, start_corner);
		PointArrayUtil.setX(mouth,57, start_corner, PointArrayUtil.getX(mouth, 56, start_corner) + (0.2f*mouth_width));
		PointArrayUtil.setY(mouth, 57, start_corner, PointArrayUtil.getY(mouth, 56, start_corner) - (0.6f*lip_rise));
		PointArrayUtil.setX(mouth,58, start_corner, PointArrayUtil.getX(mouth, 56, start_corner) + (0.4f*mouth_width));
		PointArrayUtil.setY(mouth, 58, start_corner, PointArrayUtil.getY(mouth, 56, start_corner) - (1.2f*lip_rise));

		PointArrayUtil.setX(mouth,61, start_corner, PointArrayUtil.getX(mouth, 62, start_corner) - (0.2f*mouth_width));
		PointArrayUtil.setY(mouth, 61, start_corner, PointArrayUtil.getY(mouth, 62, start_corner) - (0.6f*lip_rise));
		PointArrayUtil.setX(mouth,60, start_corner, PointArrayUtil.getX(mouth, 62, start_corner) - (0.4f*mouth_width));
		PointArrayUtil.setY(mouth, 60, start_corner, PointArrayUtil.getY(mouth, 62, start_corner) - (1.2f*lip_rise));
		// These midpoints must follow the placing of 64 and 67, or they would use the old
		// positions.
		PointArrayUtil.setX(mouth, 65, start_corner,  (PointArrayUtil.getX(mouth, 56, start_corner) + PointArrayUtil.getX(mouth, 64, start_corner)) / 2f);
		PointArrayUtil.setY(mouth, 65, start_corner,  (PointArrayUtil.getY(mouth, 56, start_corner) + PointArrayUtil.getY(mouth, 64, start_corner)) / 2f);
		PointArrayUtil.setX(mouth,63, start_corner,  (PointArrayUtil.getX(mouth, 64, start_corner) + PointArrayUtil.getX(mouth, 62, start_corner)) / 2f);
		PointArrayUtil.setY(mouth, 63, start_corner, (PointArrayUtil.getY(mouth, 64, start_corner) + PointArrayUtil.getY(mouth, 62, start_corner)) / 2f);
		PointArrayUtil.setX(mouth, 66, start_corner,  (PointArrayUtil.getX(mouth, 56, start_corner) + PointArrayUtil.getX(mouth, 67, start_corner)) / 2f);
		PointArrayUtil.setY(mouth, 66, start_corner,  (PointArrayUtil.getY(mouth, 56, start_corner) + PointArrayUtil.getY(mouth, 67, start_corner)) / 2f);
		PointArrayUtil.setX(mouth, 68, start_corner,  (PointArrayUtil.getX(mouth, 67, start_corner) + PointArrayUtil.getX(mouth, 62, start_corner)) / 2f);
		PointArrayUtil.setY(mouth, 68, start_corner,  (PointArrayUtil.getY(mouth, 67, start_corner) + PointArrayUtil.getY(mouth, 62, start_corner)) / 2f);

		// Example: 56 at (200, 300) and 71 at (260, 340) put 73 at (220, 322) and 72 at (240,
		// 336.4).
		PointArrayUtil.setX(mouth, 73, start_corner, PointArrayUtil.getX(mouth, 56, start_corner) + (PointArrayUtil.getX(mouth, 71, start_corner) - PointArrayUtil.getX(mouth, 56, start_corner))/3f);
		PointArrayUtil.setY(mouth, 73, start_corner, PointArrayUtil.getY(mouth, 56, start_corner) + ((PointArrayUtil.getY(mouth, 71, start_corner) - PointArrayUtil.getY(mouth, 56, start_corner))*0.55f));
		PointArrayUtil.setX(mouth, 72, start_corner, PointArrayUtil.getX(mouth, 56, start_corner) + (PointArrayUtil.getX(mouth, 71, start_corner) - PointArrayUtil.getX(mouth, 56, start_corner))*2f/3f);
		PointArrayUtil.setY(mouth, 72, start_corner, PointArrayUtil.getY(mouth, 56, start_corner) + ((PointArrayUtil.getY(mouth, 71, start_corner) - PointArrayUtil.getY(mouth, 56, start_corner))*0.91f));

		// Mirror of 73 and 72, measured from corner 62 toward 71.
		PointArrayUtil.setX(mouth, 69, start_corner, PointArrayUtil.getX(mouth, 62, start_corner) - (PointArrayUtil.getX(mouth, 62, start_corner) - PointArrayUtil.getX(mouth, 71, start_corner))/3f);
		PointArrayUtil.setY(mouth, 69, start_corner, PointArrayUtil.getY(mouth, 62, start_corner) + ((PointArrayUtil.getY(mouth, 71, start_corner) - PointArrayUtil.getY(mouth, 62, start_corner))*0.55f));
		PointArrayUtil.setX(mouth, 70, start_corner, PointArrayUtil.getX(mouth, 62, start_corner) - (PointArrayUtil.getX(mouth, 62, start_corner) - PointArrayUtil.getX(mouth, 71, start_corner))*2f/3f);
		PointArrayUtil.setY(mouth, 70, start_corner, PointArrayUtil.getY(mouth, 62, start_corner) + ((PointArrayUtil.getY(mouth, 71, start_corner) - PointArrayUtil.getY(mouth, 62, start_corner))*0.91f));

		// Rotates back about the fixed corner midpoint.
		matrix.reset();
		matrix.postRotate((float) angle, cen.x, cen.y);
		matrix.mapPoints(mouth);

		// 更新
		for(int i=0;i<target.length;i++){
			// Writes each mouth point back at list index id - 1.
			int pos = target[i]-1;
			PointF mouth_pos = new PointF(mouth[i * 2], mouth[i * 2+1]);
			points.set(pos, mouth_pos);
		}

	}


	/**
	 * 鼻
	 */
	@Override
	protected void adjustNosePoints() {
		final int[] target = NOSE_INDICES;
		// An empty index set returns before any point lookup or array work.
		if(target.length == 0)
			return;
		// 基準点のpos_info_list内のインデックス取得
		final int std_idx = NOSE_INDICES[0];
		final int top_id = 55;
		final int std_id = 51;

		// 55,51の中点を回転の中心にする
		PointF cen = getMidPoint(top_id, std_id);
		// Pivot is the midpoint of 55 and 51, and the angle is taken from 51 to 55. 51, 53 and 55
		// themselves are never moved.
		double angle = getAngle(std_id,top_id );

		// 配列組み立。各点x,yの1次元配列にしておく
		float [] nose = new float[target.length*2];
		// 画像の回転用matrix
		Matrix matrix = new Matrix();

		// 配列コピー
		for(int i=0;i<target.length;i++){
			int pos = target[i];
			nose[i*2] = getPoint(pos).x;
			nose[i*2+1] = getPoint(pos).y;
		}

		matrix.reset();
		// 角度を0度にする
		matrix.postRotate(-(float) angle, cen.x, cen.y);
		matrix.mapPoints(nose);

		// Example: 53 at (100, 150) and 55 at (60, 130) give width 40 and height 20, so 54 goes to
		// (75.2, 143.8).
		float nose_width = Math.abs(PointArrayUtil.getX(nose, 53, std_idx) - PointArrayUtil.getX(nose, 55, std_idx));
		float nose_height = Math.abs(PointArrayUtil.getY(nose, 53, std_idx) - PointArrayUtil.getY(nose, 55, std_idx));

		PointArrayUtil.setX(nose, 54, std_idx, PointArrayUtil.getX(nose, 53, std_idx) - (nose_width*0.62f));
		PointArrayUtil.setY(nose, 54, std_idx, PointArrayUtil.getY(nose, 53, std_idx) - (nose_height*0.31f));
		// Measured again toward 51 for the other side. Both widths are absolute, so 54 always goes
		// to smaller x than 53 and 52 to larger x.
		nose_width = Math.abs(PointArrayUtil.getX(nose, 51, std_idx) - PointArrayUtil.getX(nose, 53, std_idx));
		nose_height = Math.abs(PointArrayUtil.getY(nose, 53, std_idx) - PointArrayUtil.getY(nose, 51, std_idx));
		PointArrayUtil.setX(nose, 52, std_idx, PointArrayUtil.getX(nose, 53, std_idx) + (nose_width*0.62f));
		PointArrayUtil.setY(nose, 52, std_idx, PointArrayUtil.getY(nose, 53, std_idx) - (nose_height*0.31f));

		matrix.reset();
		matrix.postRotate((float) angle, cen.x, cen.y);
		matrix.mapPoints(nose);

		// 更新
		for(int i = 0;i < target.length;i++){
			// Writes each nose point back at list index id - 1.
			int pos = target[i]-1;
			PointF nose_pos = new PointF(nose[i * 2], nose[i * 2+1]);
			points.set(pos, nose_pos);
		}
	}

	/**
	 * 顔の傾きを0度にした座標系で各点を縦方向にずらす
	 */
	public void shiftPoints(float scale){
		final Matrix matrix = new Matrix();
		// 顔の傾きを0度にする
		matrix.reset();
		// Levels every point by the face angle about faceCenter before any offset, so the shifts
		// act along the face's own vertical axis.
		matrix.postRotate(-(float) angle, faceCenter.x, faceCenter.y);
		// Copies the whole points list in list order, not just one group.
		float [] point_xy = new float[points.size()*2];

		for(int i=0;i<points.size();i++){
			PointF pos = points.get(i);
			point_xy[i*2] = pos.x;
			point_xy[i*2+1] = pos.y;
		}
		matrix.mapPoints(point_xy);

		// Mouth ids 56 to 73 move by the full scale.
		for(int i = 56; i <= 73; ++i)
			PointArrayUtil.offset(point_xy, i, 0, scale);

		// Jaw ids 4 and 10 move by 0.8 scale, and 5 to 9 by the full scale.
		PointArrayUtil.offset(point_xy, 4, 0, scale * 0.8f);
		PointArrayUtil.offset(point_xy, 10, 0, scale * 0.8f);

		PointArrayUtil.offset(point_xy, 5, 0, scale);
		PointArrayUtil.offset(point_xy, 6, 0, scale);
		PointArrayUtil.offset(point_xy, 7, 0, scale);
		PointArrayUtil.offset(point_xy, 8, 0, scale);
		PointArrayUtil.offset(point_xy, 9, 0, scale);

		// Nose ids 49 to 55 are offset twice. If offsets add up, 52 to 54 move 0.8 scale in total,
		// 51 and 55 move 0.65 and 49 and 50 move 0.5.
		PointArrayUtil.offset(point_xy, 52, 0, scale * 0.5f);
		PointArrayUtil.offset(point_xy, 53, 0, scale * 0.5f);
		PointArrayUtil.offset(point_xy, 54, 0, scale * 0.5f);
		PointArrayUtil.offset(point_xy, 51, 0, scale * 0.35f);
		PointArrayUtil.offset(point_xy, 55, 0, scale * 0.35f);
		PointArrayUtil.offset(point_xy, 49, 0, scale * 0.2f);
		PointArrayUtil.offset(point_xy, 50, 0, scale * 0.2f);

		PointArrayUtil.offset(point_xy, 55, 0, scale * 0.3f);
		PointArrayUtil.offset(point_xy, 54, 0, scale * 0.3f);
		PointArrayUtil.offset(point_xy, 53, 0, scale * 0.3f);
		PointArrayUtil.offset(point_xy, 52, 0, scale * 0.3f);
		PointArrayUtil.offset(point_xy, 51, 0, scale * 0.3f);
		PointArrayUtil.offset(point_xy, 50, 0, scale * 0.3f);
		PointArrayUtil.offset(point_xy, 49, 0, scale * 0.3f);
		// Upper outline ids 14 to 18 move against the sign of scale: 18 and 14 by 0.3 and 15 to 17
		// by 0.6.
		PointArrayUtil.offset(point_xy, 18, 0, -scale * 0.3f);
		PointArrayUtil.offset(point_xy, 14, 0, -scale * 0.3f);
		PointArrayUtil.offset(point_xy, 15, 0, -scale * 0.6f);
		PointArrayUtil.offset(point_xy, 16, 0, -scale * 0.6f);
		PointArrayUtil.offset(point_xy, 17, 0, -scale * 0.6f);


		// 元に戻す。
		matrix.reset();
		// Rotates back by +angle about the same center and hands the whole array to setPoints.
		matrix.postRotate((float) angle, faceCenter.x, faceCenter.y);
		matrix.mapPoints(point_xy);

		setPoints(point_xy);
	}
}
