package eidas.utils;

import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pdf.AnnotationBox;
import eu.europa.esig.dss.pdf.PdfAnnotation;
import eu.europa.esig.dss.pdf.modifications.DefaultPdfDifferencesFinder;
import eu.europa.esig.dss.pdf.modifications.PdfDifferencesFinder;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxDocumentReader;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawer;
import eu.europa.esig.dss.pdf.pdfbox.visible.nativedrawer.PdfBoxNativeSignatureDrawerFactory;
import eu.europa.esig.dss.pdf.visible.SignatureDrawerFactory;
import eu.europa.esig.dss.pdf.visible.SignatureFieldBoxBuilder;
import eu.europa.esig.dss.pdf.visible.VisualSignatureFieldAppearance;

import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * @Description: utility class
 */
public class SignaturePositioner {

    /**
     * Static helpers only, so this class is never instantiated.
     */
    private SignaturePositioner() {
    }

    /**
     * 获取最后一个签名字段的位置
     *
     * @param pdf
     * @param pageNum
     * @return Rectangle 签名位置
     **/
    public static Rectangle getLastSignaturePosition(PDDocument pdf, int pageNum){
        PDFPageable pageable = new PDFPageable(pdf);
        // A document with no pages gives null, not an empty result.
        if (pageable.getNumberOfPages() < 1) {
            return null;
        }

        // pageNum goes straight to getPageFormat and only chooses the height used to flip y
        // values. The fields below are not filtered by page.
        PageFormat pageFormat = pageable.getPageFormat(pageNum);
        double pageHeight = pageFormat.getHeight();

        COSDictionary trailer = pdf.getDocument().getTrailer();
        if (trailer == null) {
            return null;
        }
        // Each step of trailer, Root, AcroForm and Fields returns null if its entry is absent. An
        // entry of another COS type makes the cast throw ClassCastException instead.
        COSDictionary root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT);
        if (root == null) {
            return null;
        }
        COSDictionary form = (COSDictionary) root.getDictionaryObject(COSName.ACRO_FORM);
        if (form == null) {
            return null;
        }
        COSArray fields = (COSArray) form.getDictionaryObject(COSName.FIELDS);
        if (fields == null) {
            return null;
        }

        // Walks Fields from the end, so the last top-level signature field with a usable Rect
        // wins.
        for (int i = fields.size() - 1; i >= 0; i--) {
            COSDictionary field = (COSDictionary) fields.getObject(i);
            if (field != null) {
                String type = field.getNameAsString("FT");
                if ("Sig".equals(type)) {
                    COSArray rect = (COSArray) field.getDictionaryObject("Rect");
                    if (rect != null && rect.size() >= 4) {
                        // Rect values are read as ints. Y is flipped to a top-left origin: with a
                        // page height of 842 and Rect y values 50 and 150, y1 = 792 and y2 = 692,
                        // and 692 becomes the rectangle's y.
                        double x1 = rect.getInt(0);
                        double y1 = pageHeight - rect.getInt(1);
                        double x2 = rect.getInt(2);
                        double y2 = pageHeight - rect.getInt(3);

                        return new Rectangle((int) Math.round(x1), (int) Math.round(y2), (int) Math.round(x2 - x1),
                                (int) Math.round(y1 - y2));
                    }
                }
            }
        }
        // No signature field with a Rect of at least four entries was found.
        return null;
    }

    /**
     * 获取文档中所有页面上的签名字段位置
     *
     * @param document
     * @return List<SignaturePositionBean>
     **/
    public static List<SignaturePositionBean> getAllSignaturePositions(PDDocument document)  {
        List<SignaturePositionBean> signaturesFound = new ArrayList<>();
        int numOfPages = document.getNumberOfPages();
        // An empty document gives null rather than an empty list. Callers must check both.
        if (numOfPages < 1) {
            return null;
        }

        for (int i=0 ;i < numOfPages; i++){
            PDPage pdpage = document.getPage(i);
            // The MediaBox height, rounded, is what flips PDF y values to a top-left origin.
            int pageHeight = Math.round(pdpage.getMediaBox().getHeight());
            // An exception stops the scan of this page only. Entries already added from it stay,
            // and the next page is still read.
            try{
                for (PDAnnotation annotation : pdpage.getAnnotations()) {
                    // Only annotations whose own dictionary carries FT = Sig match, meaning a
                    // widget merged with its signature field.
                    if ("Sig".equals(annotation.getCOSObject().getNameAsString("FT"))) {
                        PDRectangle pdrect = annotation.getRectangle();
                        Rectangle rect = new Rectangle();
                        // With page height 842, lower-left x 100.4 and upper-right y 150.6, x =
                        // 100 and y = 842 - 151 = 691. The top edge becomes y.
                        rect.setBounds(Math.round(pdrect.getLowerLeftX()), pageHeight-Math.round(pdrect.getUpperRightY()), Math.round(pdrect.getWidth()), Math.round(pdrect.getHeight()));
                        // Page numbers stored here are 1-based; the loop index is 0-based.
                        signaturesFound.add(new SignaturePositionBean(rect,i+1));
                    }
                }
            }
            catch(Exception e){
            }

        }

        return signaturesFound;
    }

    /**
     * 通过使用 AnnotationBox 对象作为现有位置的引用，然后包含要为绘制添加的元素的宽度和高度
     * 按 moveTo 指定的方向计算新位置
     *
     * @param existingPosition
     * @param toAddWidth
     * @param toAddHeight
     * @param moveTo
     * @return AnnotationBox 新位置
     */
    public static AnnotationBox getNewSignaturePosition(AnnotationBox existingPosition, float toAddWidth,
                                                        float toAddHeight, NewSignaturePosition moveTo) {
        // Each new box leaves a 1-unit gap to the reference. With reference minX 100 and width 50,
        // LEFT gives x 49 to 99. LEFT and RIGHT keep the reference's y span, and TOP and BOTTOM
        // keep its x span. A null moveTo throws from the switch.
        switch (moveTo) {
            case LEFT:
                return new AnnotationBox(existingPosition.getMinX() - (toAddWidth + 1), existingPosition.getMinY(),
                        existingPosition.getMinX() - 1, existingPosition.getMaxY());
            case RIGHT:
                return new AnnotationBox(existingPosition.getMaxX() + 1, existingPosition.getMinY(),
                        existingPosition.getMaxX() + (toAddWidth + 1), existingPosition.getMaxY());
            case TOP:
                return new AnnotationBox(existingPosition.getMinX(), existingPosition.getMaxY() + 1,
                        existingPosition.getMaxX(), existingPosition.getMaxY() + (toAddHeight + 1));
            case BOTTOM:
                return new AnnotationBox(existingPosition.getMinX(), existingPosition.getMinY() - (toAddHeight + 1),
                        existingPosition.getMaxX(), existingPosition.getMinY() - 1);
            default:
                // Any other direction returns a copy of the reference box.
                return new AnnotationBox(existingPosition.getMinX(), existingPosition.getMinY(),
                        existingPosition.getMaxX(), existingPosition.getMaxY());
        }
    }

    /**
     * 用于检查两个矩形是否重叠
     *
     * @param r1
     * @param r2
     * @return boolean
     */
    public static boolean rectanglesOverlap(Rectangle r1, Rectangle r2) {
        // Strict comparisons mean edges that only touch do not overlap: x 0..10 and x 10..20 give
        // false.
        return r1.x < r2.x + r2.width && r1.x + r1.width > r2.x &&
                r1.y < r2.y + r2.height && r1.y + r1.height > r2.y;
    }

    /**
     * {@link SignatureImageParameters#getFieldParameters()}中重新设置页面对应的签名字段位置
     * 这个方法按照签名字段的顺序配置新的位置。
     *
     * @param signatureImageParameters 设置好rectangles定义的签名字段宽高的{@link SignatureImageParameters}实例
     * @param rectangles 字段在页面上的位置 key为第几个字段，如果已有字段数量超过rectangles的数量，则改用{@link #setSignaturePosition(SignatureImageParameters, byte[])}。
     * @param doc 文件的字节
     * @return 原实例输出
     * @throws IOException
     */
    public static SignatureImageParameters setSignaturePositionNextFromList(SignatureImageParameters signatureImageParameters, HashMap<Long,Rectangle> rectangles, byte[] doc) throws IOException{
        // Existing annotations are read from the page named in the field parameters.
        PDDocument document = PDDocument.load(new ByteArrayInputStream(doc));
        PdfBoxDocumentReader pdfBoxDocumentReader = new PdfBoxDocumentReader(document);
        List<PdfAnnotation> existingPositionsUnfiltered = pdfBoxDocumentReader.getPdfAnnotations(signatureImageParameters.getFieldParameters().getPage());
        // Annotations whose box is all zeros are not counted as occupying a slot.
        List<PdfAnnotation> existingPositions = existingPositionsUnfiltered.stream().filter(ep-> ep.getAnnotationBox().getMinX() != 0 || ep.getAnnotationBox().getMinY() != 0 || ep.getAnnotationBox().getMaxX() != 0 || ep.getAnnotationBox().getMaxY() != 0 ).toList();
        // Get the specific page and invert this polarity
        AnnotationBox pageBox = pdfBoxDocumentReader.getPageBox(signatureImageParameters.getFieldParameters().getPage());
        document.close();
        // Fallback to the default behaviour if we didn't expect this field
        if(existingPositions.size() > rectangles.size())
            return setSignaturePosition(signatureImageParameters, doc);
        // Check whether a field that stands at no slot of the list lies left of the requested origin
        boolean containsInTheULC = existingPositions.stream().anyMatch(ep -> (ep.getAnnotationBox().getMinX() < signatureImageParameters.getFieldParameters().getOriginX())
                && rectangles.values().stream().noneMatch(r -> r.x == Math.round(ep.getAnnotationBox().getMinX())));
        // The key is the number of counted fields, minus one if such a field lies left of originX.
        // With two fields and one of them to the left, key 1 is used. Without that key the default behaviour is used.
        Rectangle rectangle = rectangles.get((long)existingPositions.size()-(containsInTheULC?1:0));
        if(rectangle == null)
            return setSignaturePosition(signatureImageParameters, doc);
        // Converts x/y/width/height into min/max corners: x 50, y 700, w 100, h 40 gives 50,700 to
        // 150,740.
        AnnotationBox annotationBox = new AnnotationBox(rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height);
        // Flips against the page height of the same page.
        AnnotationBox pdfCoords = annotationBox.toPdfPageCoordinates(pageBox.getHeight());
        // Set the new values
        signatureImageParameters.getFieldParameters().setOriginX(pdfCoords.getMinX());
        signatureImageParameters.getFieldParameters().setOriginY(annotationBox.getMinY());

        // The same instance passed in is returned, now modified.
        return signatureImageParameters;
    }

    /**
     * {@link SignatureImageParameters#getFieldParameters()}中重新设置页面对应的签名字段位置
     * 这个方法尽量保证每个元素放在原来的位置，并且不和原有签名重叠。
     *
     * @param signatureImageParameters 设置好rectangles定义的签名字段宽高的{@link SignatureImageParameters}实例
     * @param doc 文件的字节
     * @return 原实例输出，找不到合适位置时为null
     * @throws IOException
     */
    public static SignatureImageParameters setSignaturePosition(SignatureImageParameters signatureImageParameters, byte[] doc) throws IOException{
        // Prepare the file
        PDDocument document = PDDocument.load(new ByteArrayInputStream(doc));

        // Initiate the drawer factory in order to get the size through Native PDFBox
        SignatureDrawerFactory signatureDrawerFactory = new PdfBoxNativeSignatureDrawerFactory();
        SignatureOptions options = new SignatureOptions();

        // Fire it up
        PdfBoxSignatureDrawer signatureDrawer = (PdfBoxSignatureDrawer) signatureDrawerFactory.getSignatureDrawer(signatureImageParameters);
        // The drawer must be initialised with the parameters and document before it can build the
        // field box.
        signatureDrawer.init(signatureImageParameters, document, options);

        // We'll need this to move the element to the proper PDF polarity
        AnnotationBox toAdd = null;
        // We'll need this in order to get the actual size
        if(signatureDrawer instanceof SignatureFieldBoxBuilder signatureFieldBoxBuilder){
            // The built box gives the real size and place of the field being added.
            VisualSignatureFieldAppearance signatureFieldBox = signatureFieldBoxBuilder.buildSignatureFieldBox();
            if(signatureFieldBox != null)
                toAdd = signatureFieldBox.getAnnotationBox();
        }

        PdfBoxDocumentReader pdfBoxDocumentReader = new PdfBoxDocumentReader(document);

        // Get the specific page and invert this polarity
        AnnotationBox pageBox = pdfBoxDocumentReader.getPageBox(signatureImageParameters.getFieldParameters().getPage());
        // Flipped so it can be compared with the annotation boxes read from the same page below.
        toAdd = toAdd.toPdfPageCoordinates(pageBox.getHeight());

        // Annotations must be read before the document is closed on the next line.
        List<PdfAnnotation> existingPositions = pdfBoxDocumentReader.getPdfAnnotations(signatureImageParameters.getFieldParameters().getPage());
        document.close();

        // Origins change only on overlap. Otherwise the parameters come back untouched.
        PdfDifferencesFinder pdfDifferencesFinder = new DefaultPdfDifferencesFinder();
        // If the place we've selected is not suitable, we'll try to get a better one
        if(pdfDifferencesFinder.isAnnotationBoxOverlapping(toAdd, existingPositions)){
            // Draw a vague orientation
            AnnotationBox newPos = null;
            // Iterate over all of them
            for (PdfAnnotation existingPosition : existingPositions) {
                // A feasible spot next to an overlapping annotation replaces any earlier choice. A
                // spot next to a non-overlapping one is kept only while nothing has been chosen.
                // So the last fit beside an overlapped box wins.
                AnnotationBox annotationBoxInv = existingPosition.getAnnotationBox();
                // Do we really have to bother?
                if(annotationBoxInv.isOverlap(toAdd)){
                    // Overlapping: look for a preferred placement next to it
                    AnnotationBox preferred = getFeasiblePositionOrNull(annotationBoxInv, toAdd, existingPositions, pageBox);
                    // Good?
                    if(preferred != null)
                        newPos = preferred;
                } else {
                    // If it does not overlap we shall keep this...
                    if(newPos == null)
                        // ... when not kept yet
                        newPos = getFeasiblePositionOrNull(annotationBoxInv, toAdd, existingPositions, pageBox);
                }
            }
            // We've gone through all of them and we're still null, our search resulted in nothing
            if(newPos == null)
                return null;

            // Flipped back before being written to the field parameters.
            AnnotationBox pdfCoords = newPos.toPdfPageCoordinates(pageBox.getHeight());
            // Set the new values
            signatureImageParameters.getFieldParameters().setOriginX(pdfCoords.getMinX());
            signatureImageParameters.getFieldParameters().setOriginY(pdfCoords.getMinY());
        }

        return signatureImageParameters;
    }

    /**
     * 这个方法按照签名字段的顺序配置新的位置。
     *
     * @param toAdd AnnotationBox of the element to be added
     * @param page 页码
     * @param rectangles 字段在页面上的位置 key为第几个字段，如果已有字段数量超过rectangles的数量，则改用{@link #setSignaturePosition(AnnotationBox, int, byte[])}。
     * @param doc 文件的字节
     * @return AnnotationBox of the element added
     * @throws IOException
     */
    public static AnnotationBox setSignaturePositionNextFromList(AnnotationBox toAdd, int page, HashMap<Long,Rectangle> rectangles, byte[] doc) throws IOException{
        PDDocument document = PDDocument.load(new ByteArrayInputStream(doc));
        PdfBoxDocumentReader pdfBoxDocumentReader = new PdfBoxDocumentReader(document);
        // Same slot counting as the parameter-based overload, but relative to toAdd's minX.
        List<PdfAnnotation> existingPositionsUnfiltered = pdfBoxDocumentReader.getPdfAnnotations(page);
        List<PdfAnnotation> existingPositions = existingPositionsUnfiltered.stream().filter(ep-> ep.getAnnotationBox().getMinX() != 0 || ep.getAnnotationBox().getMinY() != 0 || ep.getAnnotationBox().getMaxX() != 0 || ep.getAnnotationBox().getMaxY() != 0 ).toList();
        document.close();
        // Fallback to the default behaviour if we didn't expect this field
        if(existingPositions.size() > rectangles.size())
            return setSignaturePosition(toAdd, page, doc);
        // Check whether a field that stands at no slot of the list lies left of the element to be added
        boolean containsInTheULC = existingPositions.stream().anyMatch(ep -> (ep.getAnnotationBox().getMinX() < toAdd.getMinX())
                && rectangles.values().stream().noneMatch(r -> r.x == Math.round(ep.getAnnotationBox().getMinX())));
        // For example, three counted fields with none to the left gives key 3. Without that key
        // the default behaviour is used.
        Rectangle rectangle = rectangles.get((long)existingPositions.size()-(containsInTheULC?1:0));
        if(rectangle == null)
            return setSignaturePosition(toAdd, page, doc);
        // Returned as given in rectangles, with no flip against the page height.
        return new AnnotationBox(rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height);
    }

    /**
     * 计算不与原有签名重叠的新位置。
     * 这个方法尽量保证每个元素放在原来的位置，并且不和原有签名重叠。
     *
     * @param toAdd AnnotationBox of the element to be added
     * @param page 页码
     * @param doc 文件的字节
     * @return AnnotationBox of the new position, or null if there is no overlap or no feasible position
     * @throws IOException
     */
    public static AnnotationBox setSignaturePosition(AnnotationBox toAdd, int page, byte[] doc) throws IOException{
        // Prepare the file
        PDDocument document = PDDocument.load(new ByteArrayInputStream(doc));

        PdfBoxDocumentReader pdfBoxDocumentReader = new PdfBoxDocumentReader(document);

        // Get the specific page and invert this polarity
        AnnotationBox pageBox = pdfBoxDocumentReader.getPageBox(page);
        // Flipped so it can be compared with the page's annotation boxes.
        toAdd = toAdd.toPdfPageCoordinates(pageBox.getHeight());

        List<PdfAnnotation> existingPositions = pdfBoxDocumentReader.getPdfAnnotations(page);
        // Annotations are already read, so the document can be closed here.
        document.close();

        PdfDifferencesFinder pdfDifferencesFinder = new DefaultPdfDifferencesFinder();
        // If the place we've selected is not suitable, we'll try to get a better one
        if(pdfDifferencesFinder.isAnnotationBoxOverlapping(toAdd, existingPositions)){
            // Draw a vague orientation
            AnnotationBox newPos = null;
            // Iterate over all of them
            for (PdfAnnotation existingPosition : existingPositions) {
                AnnotationBox annotationBoxInv = existingPosition.getAnnotationBox();
                // Do we really have to bother?
                if(annotationBoxInv.isOverlap(toAdd)){
                    // Overlapping: look for a preferred placement next to it
                    AnnotationBox preferred = getFeasiblePositionOrNull(annotationBoxInv, toAdd, existingPositions, pageBox);
                    // Good?
                    if(preferred != null)
                        newPos = preferred;
                } else {
                    // If it does not overlap we shall keep this...
                    if(newPos == null)
                        // ... when not kept yet
                        newPos = getFeasiblePositionOrNull(annotationBoxInv, toAdd, existingPositions, pageBox);
                }
            }
            // We've gone through all of them and we're still null, our search resulted in nothing
            if(newPos == null)
                return null;

            // Flipped back into the caller's coordinates.
            return newPos.toPdfPageCoordinates(pageBox.getHeight());
        } else {
            // Null here means no overlap, so the caller keeps its own position.
            return null;
        }
    }

    /**
     * 在参考元素的右、左、下、上方寻找不与原有签名重叠且不超出页面的位置。
     *
     * @param currentExistingReference The AnnotationBox of the element the new one is compared to
     * @param toAdd The AnnotationBox of the element to be added
     * @param existingPositions Others to avoid the overlap
     * @param pageSize Page size as AnnotationBox in order to avoid pushing it off a page
     * @return The AnnotationBox of a position of a new element, or null
     */
    private static AnnotationBox getFeasiblePositionOrNull(AnnotationBox currentExistingReference, AnnotationBox toAdd, List<PdfAnnotation> existingPositions, AnnotationBox pageSize){
        PdfDifferencesFinder pdfDifferencesFinder = new DefaultPdfDifferencesFinder();

        // Directions are tried in this order
        List<NewSignaturePosition> listOfTests  = List.of(NewSignaturePosition.RIGHT, NewSignaturePosition.LEFT, NewSignaturePosition.BOTTOM, NewSignaturePosition.TOP);
        // Order is RIGHT, LEFT, BOTTOM, TOP, and the first candidate that fits is returned.
        for(NewSignaturePosition testable: listOfTests){
            // Shoot several ways, first success wins
            AnnotationBox tryPosition = getNewSignaturePosition(currentExistingReference, toAdd.getWidth(), toAdd.getHeight(), testable);
            // A candidate must overlap no existing annotation and lie fully inside the page box.
            if(!pdfDifferencesFinder.isAnnotationBoxOverlapping(tryPosition, existingPositions) && isOnPage(tryPosition, pageSize))
                return tryPosition;
        }
        // No direction fits
        return null;
    }

    /**
     * 确定签名位置是否在页面范围内
     *
     * @param toAdd 添加
     * @param pageBox 页面框
     * @return boolean
     */
    private static boolean isOnPage(AnnotationBox toAdd, AnnotationBox pageBox){
        // Edges lying exactly on the page bounds still count as on the page.
        if(toAdd.getMinX() < pageBox.getMinX() ||
                toAdd.getMaxX() > pageBox.getMaxX() ||
                toAdd.getMinY() < pageBox.getMinY() ||
                toAdd.getMaxY() > pageBox.getMaxY()){
            return false;
        }else{
            return true;
        }

    }

    /**
     * Holds one rectangle with a top-left origin and the 1-based page it was found on.
     */
    public static class SignaturePositionBean {

        private Rectangle rect = new Rectangle();
        /**
         * The constructor always overwrites this default.
         */
        private int page = -1;

        public SignaturePositionBean(Rectangle rect, int page) {
            this.rect = rect;
            this.page = page;
        }

        public Rectangle getRect() {
            return rect;
        }

        public void setRect(Rectangle rect) {
            this.rect = rect;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }
    }

}
