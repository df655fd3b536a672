/*
 * Shows a payment QR code for one order. On creation it either reuses the URL cached in
 * TaxiApplication.orderState.customSettingsText or asks the order manager for one, and only the
 * message view is visible meanwhile. A type-94 node carries the reply as XML, and visit parses its
 * PayUrl attribute, caches it and swaps the message for the rendered code. Type-9 nodes close the
 * screen once the order is no longer found in the driver state.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.core.AppLog;
import app.messages.BaseNode;
import app.messages.StringFieldResponse;
import app.xml.XmlUtils;

import barcode.writer.QRCodeWriter;
import barcode.writer.WriterException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import com.braladex.taxi.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.w3c.dom.Element;

public class QRCodeActivity extends TaxiBaseActivity {

    ImageView qrImageView;
    TextView messageView;
    boolean waitingForUrl = false;
    int orderId = 0, paymentMethod = 0;

    private void showQrCode(String url) {
        qrImageView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        renderQrCode(url);
    }

    /**
     * Sizes the code to five sixths of the shorter screen side. For example, a 1080 x 2340 display
     * gives 1080 * 5 / 6 = 900 pixels, and multiplying before dividing leaves the integer rounding
     * to the last step.
     */
    private void renderQrCode(String url) {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 5 / 6;

        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encodeWithoutHints(url, BarcodeFormat.QR_CODE, smallerDimension, smallerDimension);
            // The bitmap takes the dimensions reported back by the matrix object, not the size
            // that was requested.
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Pixels are stored row by row, so cell (x, y) lands at index y * width + x,
                // matching the stride of width passed to setPixels.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            qrImageView.setImageBitmap(bitmap);

        } catch (WriterException e) {
            // A failure only logs the stack trace, which leaves the image view visible but empty
            // and the message hidden.
            e.printStackTrace();
        }
    }

    @Override
    public boolean matches(BaseNode node) {
        boolean result = super.matches(node);
        // The error text is set for every type-94 node. showQrCode later hides the message view,
        // so the text stays on screen only when visit fails to parse the reply.
        if (node.type == 94) {
            messageView.setText("Ошибка при получении QR кода!");
        }
        return result;
    }

    @Override
    public void visit(BaseNode node) {

        super.visit(node);
        // Once the order is gone from the driver state, every node is ignored except type 9, which
        // closes the screen.
        if (TaxiApplication.orderState.findOrderById(orderId) == null) {
            if (node.type == 9) {
                finish();
            }
            return;
        }

        if (node.type == 94) {
            StringFieldResponse xmlResponse = (StringFieldResponse) node;
            Element root;
            String url;
            try {
                root = XmlUtils.parseRootElement(xmlResponse.value);
                url = XmlUtils.getRequiredAttribute(root, "PayUrl");
            } catch (Exception e) {
                AppLog.error(this, "Ошибка при разборе xml с платежной ссылкой");
                return;
            }
            // Caching the URL lets a recreated screen redraw the code in onCreate without a new
            // request. QRPaymentKindActivity clears it before each new payment choice.
            TaxiApplication.orderState.customSettingsText = url;
            showQrCode(url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        messageView = (TextView) findViewById(R.id.qr_message);
        messageView.setVisibility(View.VISIBLE);
        qrImageView = (ImageView) findViewById(R.id.qr_image);
        qrImageView.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Both extras must be present as Integer values, because the cast unboxes them.
        orderId = (int) intent.getSerializableExtra("orderId");
        paymentMethod = (int) intent.getSerializableExtra("paymentMethod");

        if (TextUtils.isEmpty(TaxiApplication.orderState.customSettingsText)) {
            TaxiApplication.orderManager.requestPayUrl(orderId, paymentMethod);
        } else {
            showQrCode(TaxiApplication.orderState.customSettingsText);
        }
    }
}
