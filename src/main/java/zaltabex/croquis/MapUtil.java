/*
 * Draws a survey route on a Google map: each node is a marker whose icon is painted onto a bitmap
 * at runtime. Consecutive nodes are joined by two polylines, with a distance label at the midpoint
 * of every leg. The caller sets map, act, points, kms and the two TextViews before drawing.
 * drawRoute either appends a node through drawMarker or, given a null point, repaints every node.
 * It then calls drawPolyline, which rebuilds both lines, the leg labels (through drawText) and the
 * running total shown in the TextViews.
 */
package zaltabex.croquis;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MapUtil {

	/**
	 * Every draw method dereferences both fields; act also supplies the resources and screen
	 * density behind every dp-to-pixel size.
	 */
	public GoogleMap map;
	public Activity act;
	public CameraPosition firstCameraPosition;
	
	/**
	 * Route nodes in route order. drawPolyline joins them in list order, and drawMarker reads
	 * index 0 and the list size, so the list must be non-null before the first draw.
	 */
	public ArrayList<SuperMarker> points;
	public ArrayList<Marker> kms;
	public Polyline polyline, polyline2;
	public ArrayList<Marker> texts;

	/**
	 * Total route length in metres, summed leg by leg in drawPolyline and reset to 0 before each
	 * rebuild.
	 */
	public float distance = 0;
	
	/**
	 * These receive the formatted total and the node count after each redraw, so both must be set
	 * before drawRoute or drawPolyline runs.
	 */
	TextView distancia, nodos;
	
	public MapUtil() {
	}
	
	DecimalFormat df = new DecimalFormat("0.0");
	
	/**
	 * Paints text in white on a rounded black box that is about 40% opaque, 8 dp wider than the
	 * trimmed text, and places it as a draggable marker centred on pos. The marker reaches the
	 * map, and the refer list, only when refer is non-null.
	 */
	public void drawText (String text, LatLng pos, List<Marker> refer) {
		String txt = text.trim();		
		Rect bounds = new Rect();
		Rect ref = new Rect();
		Paint textPaint = new Paint();
		textPaint.setColor(Color.argb(102, 0, 0, 0));
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(Sys.getPixelsInDP(16, act));
		textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
		textPaint.setAntiAlias(true);
		textPaint.getTextBounds(txt, 0, txt.length(), bounds);
		// "Mp" has both a tall capital and a descender, so its height gives every label the same
		// box height whatever characters the text has.
		textPaint.getTextBounds("Mp", 0, "Mp".length(), ref);
		Bitmap textB = Bitmap.createBitmap(bounds.width() + Sys.getPixelsInDP(8, act),
				ref.height() + Sys.getPixelsInDP(8, act),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(textB);
		canvas.drawRoundRect(new RectF(0, 0, bounds.width() + Sys.getPixelsInDP(8, act),
				ref.height() + Sys.getPixelsInDP(8, act)), Sys.getPixelsInDP(6, act), Sys.getPixelsInDP(6, act), textPaint);
		textPaint.setColor(Color.WHITE);
		// exactCenterY is negative because text bounds are measured from the baseline, so
		// subtracting it moves the baseline down. At 1x density with a 24 px box and a centre of
		// -4, the baseline lands at 24 + 4 - 10 = 18 px.
		canvas.drawText(txt, canvas.getWidth() / 2,
				canvas.getHeight() - ref.exactCenterY()
				- Sys.getPixelsInDP(10, act), textPaint);
		MarkerOptions item = new MarkerOptions()
		.position(pos)
		.draggable(true)
		.icon(BitmapDescriptorFactory.fromBitmap(textB))
		.anchor(0.5f, 0.5f);
		if (refer != null) {
			refer.add(map.addMarker(item));
		}
	}

	/**
	 * Paints name in bold yellow over a yellow-ringed black disc on a 40 dp square and adds it as
	 * a draggable marker centred on pos; the returned marker is kept in no list.
	 */
	public void drawPoint (String name, LatLng pos) {
		Rect bounds = new Rect();
		Paint textPaint = new Paint();
		textPaint.setColor(Color.YELLOW);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(Sys.getPixelsInDP(16, act));
		textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		textPaint.setAntiAlias(true);
		textPaint.getTextBounds(name, 0, name.length(), bounds);
		Bitmap textB = Bitmap.createBitmap(Sys.getPixelsInDP(40, act),
				Sys.getPixelsInDP(40, act),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(textB);
		canvas.drawOval(new RectF(Sys.getPixelsInDP(8, act), Sys.getPixelsInDP(8, act),
				Sys.getPixelsInDP(32, act), Sys.getPixelsInDP(32, act)), textPaint);
		textPaint.setColor(Color.BLACK);
		// The inner disc is 2 dp smaller on each side than the yellow one, which leaves a 2 dp
		// yellow ring.
		canvas.drawOval(new RectF(Sys.getPixelsInDP(10, act), Sys.getPixelsInDP(10, act),
				Sys.getPixelsInDP(30, act), Sys.getPixelsInDP(30, act)), textPaint);
		textPaint.setColor(Color.YELLOW);
		// A baseline at 40 dp - 20 dp - exactCenterY puts the vertical centre of the text at 20
		// dp, the middle of the bitmap.
		canvas.drawText(name, canvas.getWidth() / 2,
				canvas.getHeight() - bounds.exactCenterY()
				- Sys.getPixelsInDP(20, act), textPaint);
		MarkerOptions item = new MarkerOptions()
		.position(pos)
		.draggable(true)
		.icon(BitmapDescriptorFactory
				.fromBitmap(textB))
				.anchor(0.5f, 0.5f);
		map.addMarker(item);
	}

	/**
	 * Route node: the map marker, a node type that picks its icon in drawMarker, and a description
	 * that drawMarker prints beside the icon when the node is repainted.
	 */
	public static class SuperMarker {
		public Marker marker;
		public int type;
		public static final int NONE=0, CTO=1, CAJA_COBRE=2, ARQUETA=3, POSTE=4,
				EMPALME=5, CAMARA=6, OBSTRUCCION=7, CLIENTE=8;
		public String descripcion = "";
		public SuperMarker(Marker m) {
			marker = m;
			type = NONE;
		}
		/**
		 * Two nodes are equal when they wrap equal markers. A null or a non-SuperMarker makes the
		 * cast or call throw, and the result is false. points.indexOf in drawRoute depends on
		 * this.
		 */
		@Override
		public boolean equals(Object o) {
			try {
				return ((SuperMarker)o).marker.equals(marker);
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Creates the marker for a node at pos and returns it, or returns null when pos is null; the
	 * caller stores it. With position >= 0 the node at that index is repainted: for any of the
	 * nine types its old marker is removed, and the bitmap is widened to fit msg. With -1 the icon
	 * is drawn on a 30 dp square with no text width measured.
	 */
	public Marker drawMarker (LatLng pos, int type, String msg, int position) {
		//draw circle on canvas
		Paint circlePaint = new Paint(); //circle with border line+circle
		int markerSize = 30;
		circlePaint.setColor(act.getResources().getColor(R.color.mapLine2));
		circlePaint.setStyle(Style.FILL);
		circlePaint.setTextSize(Sys.getPixelsInDP(16, act));
		circlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
		circlePaint.setAntiAlias(true);
		Bitmap circle = Bitmap.createBitmap(Sys.getPixelsInDP(markerSize, act),
				Sys.getPixelsInDP(markerSize, act), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		Marker mark = null;
		MarkerOptions item = null;
		// First node of an empty route: a small two-tone dot, 10 dp across and centred on the 30
		// dp bitmap, replaces any type icon. type, msg and position are ignored here.
		if (points.size() == 0) {
			canvas.drawOval(new RectF(
					Sys.getPixelsInDP(10, act),
					Sys.getPixelsInDP(10, act),
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			circlePaint.setColor(act.getResources().getColor(R.color.mapLine));
			canvas.drawOval(new RectF(
					Sys.getPixelsInDP(11, act),
					Sys.getPixelsInDP(11, act),
					Sys.getPixelsInDP(19, act),
					Sys.getPixelsInDP(19, act)), circlePaint);
			if (pos != null) {
				item = new MarkerOptions()
				.position(pos)
				.draggable(true)
				.icon(BitmapDescriptorFactory.fromBitmap(circle))
				.anchor(0.5f, 0.5f);
				mark = map.addMarker(item);
			}
			return mark;
		}
		// While the line still has at most one vertex, drawing a further node makes the first
		// node's marker fully transparent. The marker is hidden, not removed, so it stays in
		// points and still reports its position.
		if (polyline == null || polyline.getPoints().size() <= 1) {
			// hide the first point marker
			points.get(0).marker.setAlpha(0);
		}
		// existing point being redrawn, if a valid index is given
		SuperMarker smark = ((position >= 0) ? points.get(position) : null);
		Rect bounds = new Rect();
		// For a repainted node the bitmap becomes 28 dp plus the text width wide and 20 dp high.
		// That holds the 20 dp icon, a 5 dp gap and the label, with 3 dp to spare.
		if (smark != null) {
			circlePaint.getTextBounds(msg, 0, msg.length(), bounds);
			circle = Bitmap.createBitmap(Sys.getPixelsInDP(28, act) + bounds.width(),
				Sys.getPixelsInDP(20, act),
				Bitmap.Config.ARGB_8888);
			canvas = new Canvas(circle);
		}
		// Each case draws its type's drawable into the left 20 dp square and writes msg in red
		// starting at x = 25 dp. On a repainted node's 20 dp strip the baseline 10 dp -
		// exactCenterY centres the text vertically.
		switch(type) {
		case SuperMarker.ARQUETA:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			Bitmap img = BitmapFactory.decodeResource(act.getResources(), R.drawable.arqueta);
			canvas.drawBitmap(img, null, new RectF(
								0, 0, // position
								Sys.getPixelsInDP(20, act),
								Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		case SuperMarker.CTO:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			img = BitmapFactory.decodeResource(act.getResources(), R.drawable.cto);
			canvas.drawBitmap(img, null, new RectF(
					0, 0, // position
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		case SuperMarker.CAMARA:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			img = BitmapFactory.decodeResource(act.getResources(), R.drawable.camara);
			canvas.drawBitmap(img, null, new RectF(
					0, 0, // position
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		case SuperMarker.CAJA_COBRE:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			img = BitmapFactory.decodeResource(act.getResources(), R.drawable.cajacobre);
			canvas.drawBitmap(img, null, new RectF(
					0, 0, // position
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		case SuperMarker.CLIENTE:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			img = BitmapFactory.decodeResource(act.getResources(), R.drawable.cliente);
			canvas.drawBitmap(img, null, new RectF(
					0, 0, // position
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		case SuperMarker.EMPALME:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			img = BitmapFactory.decodeResource(act.getResources(), R.drawable.empalme);
			canvas.drawBitmap(img, null, new RectF(
					0, 0, // position
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		case SuperMarker.NONE:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			img = BitmapFactory.decodeResource(act.getResources(), R.drawable.none);
			canvas.drawBitmap(img, null, new RectF(
					0, 0, // position
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		case SuperMarker.OBSTRUCCION:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			img = BitmapFactory.decodeResource(act.getResources(), R.drawable.obstruccion);
			canvas.drawBitmap(img, null, new RectF(
					0, 0, // position
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		case SuperMarker.POSTE:
			if (smark != null)
				smark.marker.remove();
			circlePaint.setColor(Color.RED);
			img = BitmapFactory.decodeResource(act.getResources(), R.drawable.poste);
			canvas.drawBitmap(img, null, new RectF(
					0, 0, // position
					Sys.getPixelsInDP(20, act),
					Sys.getPixelsInDP(20, act)), circlePaint);
			canvas.drawText(msg, Sys.getPixelsInDP(25, act),
					canvas.getHeight() - bounds.exactCenterY()
					- Sys.getPixelsInDP(10, act), circlePaint);
			break;
		}
		// The x anchor is 10 dp divided by the bitmap width, which is the centre of the icon, so
		// the icon rather than the whole label sits on pos. At 2x density with a 60 px label the
		// width is 56 + 60 = 116 px and the anchor is 20 / 116 ≈ 0.17.
		if (pos != null) {
			item = new MarkerOptions()
			.position(pos)
			.draggable(true)
			.icon(BitmapDescriptorFactory.fromBitmap(circle))
			.anchor((float)Sys.getPixelsInDP(10, act)/circle.getWidth(), 0.5f);
			mark = map.addMarker(item);
		}
		return mark;
	}
	
	/**
	 * Clears the leg labels, both lines and the total first. A non-null routepoint is appended as
	 * a new untyped node; a null one repaints every node with its stored type and description.
	 * Either way the lines are rebuilt and the TextViews refreshed.
	 */
	public void drawRoute (LatLng routepoint) {
		for (Marker mk : kms) {
			mk.remove();
		}
		distance = 0;
		if (polyline != null)
			polyline.remove();
		if (polyline2 != null)
			polyline2.remove();
		if (routepoint != null) {
			// Index -1 marks a new node, so drawMarker measures no text and removes no earlier
			// marker.
			Marker newMarker = drawMarker(routepoint, SuperMarker.NONE, "", -1);
			if (newMarker != null)
				points.add(new SuperMarker(newMarker));
			// drawPolyline runs even if newMarker is null. In that case the route is simply rebuilt
			// from the existing points.
			drawPolyline(newMarker);
		} else {
			for (SuperMarker pp : points) {
				// indexOf uses SuperMarker.equals, so each node's current marker is matched to its
				// own index before the marker is replaced.
				pp.marker = drawMarker(pp.marker.getPosition(), pp.type, pp.descripcion, points.indexOf(pp));
			}
			drawPolyline(null);
		}
		distancia.setText("DISTANCIA: " + df.format(distance) + " m");
		nodos.setText("" + points.size() + " NODOS");
	}
	
	/**
	 * Rebuilds both lines through every node in list order and labels each leg with its length at
	 * the midpoint of its end points. With legs of 12.34 m and 5.0 m, the labels read "12.3 m" and
	 * "5.0 m" and the total shows 17.3 m.
	 */
	public void drawPolyline (Marker routepoint) {
		// Old labels, lines and the total are cleared here only when a line already exists.
		if (polyline != null) {
			for (Marker mk : kms) {
				mk.remove();
			}
			polyline.remove();
			if (polyline2 != null)
				polyline2.remove();
			distance = 0;
		}
		// A 1 dp line in mapLine colour is paired with a 4 dp line in mapLine2 colour through the
		// same vertices, both with round joints and caps.
		PolylineOptions options = new PolylineOptions()
		.width(Sys.getPixelsInDP(1, act))
		.color(act.getResources().getColor(R.color.mapLine))
		.jointType(JointType.ROUND)
		.endCap(new RoundCap())
		.startCap(new RoundCap());
		PolylineOptions options2 = new PolylineOptions()
		.width(Sys.getPixelsInDP(4, act))
		.color(act.getResources().getColor(R.color.mapLine2))
		.jointType(JointType.ROUND)
		.endCap(new RoundCap())
		.startCap(new RoundCap());
		LatLng prevPoint = null;
		for (SuperMarker m : points) {
			// Both branches add the same position, because routepoint is then that node's own
			// marker. The first node only sets prevPoint and adds no leg.
			if (routepoint != null && routepoint == m.marker) {
				options.add(routepoint.getPosition());
				options2.add(routepoint.getPosition());
				if (prevPoint != null) {
					// distanceBetween writes the distance in metres to dist[0] and the initial
					// bearing to dist[1].
					float[] dist = new float[2];
					Location.distanceBetween(prevPoint.latitude, prevPoint.longitude,
							routepoint.getPosition().latitude, routepoint.getPosition().longitude, dist);
					distance += dist[0];
					drawText(df.format(dist[0]) + " m", Sys.midPoint(routepoint.getPosition(),prevPoint), kms);
				}
				prevPoint = routepoint.getPosition();
			} else {
				options.add(m.marker.getPosition());
				options2.add(m.marker.getPosition());
				if (prevPoint != null) {
					float[] dist = new float[2];
					Location.distanceBetween(prevPoint.latitude, prevPoint.longitude,
							m.marker.getPosition().latitude, m.marker.getPosition().longitude, dist);
					distance += dist[0];
					drawText(df.format(dist[0]) + " m", Sys.midPoint(m.marker.getPosition(), prevPoint), kms);
				}
				prevPoint = m.marker.getPosition();
			}
		}
		polyline2 = map.addPolyline(options2);
		polyline = map.addPolyline(options);
		distancia.setText("DISTANCIA: " + df.format(distance) + " m");
		nodos.setText("" + points.size() + " NODOS");
	}
	

}
