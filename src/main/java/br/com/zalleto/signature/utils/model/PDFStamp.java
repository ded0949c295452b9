/*
 * Describes a PDF signature stamp: whether it shows, on which page, and where. buildRectangle
 * turns the stored position into a Rectangle2D for drawing.
 */
package br.com.zalleto.signature.utils.model;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public class PDFStamp implements Serializable {

    private boolean visible;
    private Integer page;
    private PDFStampPosition position;

    public Rectangle2D buildRectangle() {
        Rectangle2D rect = null;
        // No position gives a null rectangle. Otherwise x, y, w and h map directly, e.g. 10, 20,
        // 150, 50 gives a 150 by 50 rectangle at (10, 20).
        if (position != null)
            rect = new Rectangle2D.Float(position.getX(), position.getY(), position.getW(), position.getH());

        return rect;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public PDFStampPosition getPosition() {
        return position;
    }

    public void setPosition(PDFStampPosition position) {
        this.position = position;
    }

}
