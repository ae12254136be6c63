/*
 * Small working replacement for the chibde audio visualizer's LineBarVisualizer, with only the
 * members this app calls. It captures the waveform of an audio session with
 * android.media.audiofx.Visualizer (the app needs the RECORD_AUDIO permission for that) and draws
 * it as vertical bars around the middle line; with no data it draws nothing.
 */
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class LineBarVisualizer extends View {
    private final Paint paint = new Paint();
    private float density = 50;
    private Visualizer visualizer;
    private byte[] bytes;

    public LineBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLUE);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setPlayer(int audioSessionId) {
        visualizer = new Visualizer(audioSessionId);
        visualizer.setEnabled(false);
        // The largest capture size the platform allows (Visualizer.getCaptureSizeRange()[1]).
        visualizer.setCaptureSize(1024);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                bytes = waveform;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    public Visualizer getVisualizer() {
        return visualizer;
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        bytes = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length == 0) {
            return;
        }
        int bars = (int) density;
        float barWidth = (float) getWidth() / bars;
        float middle = getHeight() / 2f;
        paint.setStrokeWidth(Math.max(1f, barWidth * 0.6f));
        for (int i = 0; i < bars; i++) {
            // Waveform samples are unsigned 8-bit values centred on 128.
            int sample = (bytes[i * bytes.length / bars] & 0xFF) - 128;
            float halfHeight = Math.abs(sample) * middle / 128f;
            float x = i * barWidth + barWidth / 2;
            canvas.drawLine(x, middle - halfHeight, x, middle + halfHeight, paint);
        }
    }
}
