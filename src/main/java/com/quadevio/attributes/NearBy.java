package com.quadevio.attributes;

import com.quadevio.log.LogCommon;
import com.quadevio.properties.PropertiesManager;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITesseract;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

/**
 * Holds crops of one element and of its eight neighbours, all cut from GMFiles/SCREENSHOT.png.
 * createImages sets the fields the other methods read.
 */
public class NearBy {
	
	private static final Logger log = LogCommon.getLogger(NearBy.class.getName());
	private BufferedImage fullImg = null;
	/**
	 * Tile counts after which getNearbyImages moves to the next grid row.
	 */
	private static final int LAST_TILE_OF_ROW_1 = 3;
	private static final int LAST_TILE_OF_ROW_2 = 6;
	
	private String nearbyImg1 = "";
	private String nearbyImg2 = "";
	private String nearbyImg3 = "";
	private String nearbyImg4 = "";
	private String nearbyImg5 = "";
	private String nearbyImg6 = "";
	private String nearbyImg7 = "";
	private String nearbyImg8 = "";
	private String nearbyImg9 = "";
	private String nearby = "";
	private String img = "";
	private int posY;
	private int posX;
	private int width;
	private int height;

	
	/**************************************
	 * GETTERS and SETTERS
	***************************************/


	public String getNearbyImg1() {
		return nearbyImg1;
	}


	public void setNearbyImg1(String nearbyImg1) {
		this.nearbyImg1 = nearbyImg1;
	}


	public String getNearbyImg2() {
		return nearbyImg2;
	}


	public void setNearbyImg2(String nearbyImg2) {
		this.nearbyImg2 = nearbyImg2;
	}


	public String getNearbyImg3() {
		return nearbyImg3;
	}


	public void setNearbyImg3(String nearbyImg3) {
		this.nearbyImg3 = nearbyImg3;
	}


	public String getNearbyImg4() {
		return nearbyImg4;
	}


	public void setNearbyImg4(String nearbyImg4) {
		this.nearbyImg4 = nearbyImg4;
	}


	public String getNearbyImg5() {
		return nearbyImg5;
	}


	public void setNearbyImg5(String nearbyImg5) {
		this.nearbyImg5 = nearbyImg5;
	}


	public String getNearbyImg6() {
		return nearbyImg6;
	}


	public void setNearbyImg6(String nearbyImg6) {
		this.nearbyImg6 = nearbyImg6;
	}


	public String getNearbyImg7() {
		return nearbyImg7;
	}


	public void setNearbyImg7(String nearbyImg7) {
		this.nearbyImg7 = nearbyImg7;
	}


	public String getNearbyImg8() {
		return nearbyImg8;
	}


	public void setNearbyImg8(String nearbyImg8) {
		this.nearbyImg8 = nearbyImg8;
	}


	public String getNearbyImg9() {
		return nearbyImg9;
	}


	public void setNearbyImg9(String nearbyImg9) {
		this.nearbyImg9 = nearbyImg9;
	}


	public String getImg() {
		return img;
	}


	public void setImg(String img) {
		this.img = img;
	}


	public String getNearby() {
		return nearby;
	}


	public void setNearby(String nearby) {
		this.nearby = nearby;
	}


	/**
	 * Get complete screen shot
	 * @param context SearchContext
	 */
	public void getFullScreenshot(SearchContext context){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext");
		PropertiesManager.readProperties();
		WebDriver driver = CommonUtil.getDriver(context); 

		if (driver != null) {
			JavascriptExecutor js = (JavascriptExecutor) driver;
			
			// viewportPasting scrolls the page and stitches the viewports together, waiting 1000
			// ms after each scroll.
			Screenshot fpScreenshot = new AShot()
					.shootingStrategy(ShootingStrategies.viewportPasting(1000)).takeScreenshot(driver);
			
			try {
				// createImages and updateIfElementIsNotVisible read this file, so it must exist
				// before they run.
				ImageIO.write(fpScreenshot.getImage(), "PNG", new File(PropertiesManager.rootPath + "/GMFiles/SCREENSHOT.png"));
				if (driver != null) {
					// Returns the page to the top after the stitched capture has scrolled it.
					js.executeScript("window.scrollTo(0, -document.body.scrollHeight);");
				}
				log.debug("Screenshoot saved");
			} catch (IOException e) {
				log.error("The screenshot can't be saved");
			}
		}
	}
	
	
	/**
	 * Get object image
	 * @param posX x coordinate
	 * @param posY y coordinate
	 * @param width object width
	 * @param height object height
	 * @return path of the object image
	 */
	public String getImageObject(String posX, String posY, String width, String height){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> posX=" + posX + ", posY=" + posY + ", width=" + width + ", height=" + height);
		PropertiesManager.readProperties();
		// The file name is fixed, so each call overwrites the previous object image.
		String path = PropertiesManager.rootPath + "/" + PropertiesManager.tempDir + "/IMG_OBJECT.png";
		File screenshot = new File(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/SCREENSHOT.png");
		
		if (screenshot.exists()) {
			// Crop bounds come from the fields set in createImages, after any posY update made
			// there.
			int x = this.posX;
			int y = this.posY;
			int w = this.width;
			int h = this.height;
			try {
				BufferedImage eleScreenShot = this.fullImg.getSubimage(x, y, w, h);
				File screenShotPath = new File(path);
				ImageIO.write(eleScreenShot, "png", screenShotPath);
			} catch(Exception e) {
				log.debug("Can't get image");
				// An image left there from an earlier element must not stand for this one.
				new File(path).delete();
				path = "";
			}
		}

		// The path is returned only when the crop was written, or when there is no screenshot.
		return CommonUtil.nullToStr(path);
	}

	 
	 /**
	  * Create all AV images
	  * @param webElement WebElement to validate
	  * @param posX x coordinate in page
	  * @param posY y coordinate in page
	  * @param width width in page
	  * @param height height in page
	  * @param context SearchContext
	  */
	public void createImages(SearchContext context, String posX, String posY, String width, String height, WebElement webElement){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext, posX=" + posX + ", posY=" + posY + ", width=" + width + ", height=" + height + ", WebElement");
		PropertiesManager.readProperties();
		WebDriver driver = CommonUtil.getDriver(context);
		
		// Only emptiness is checked; a non-integer string makes parseInt below throw
		// NumberFormatException.
		boolean checked = checkPositionValues(posX, posY, width, height);

		if (driver != null && checked) { 
			this.posY = Integer.parseInt(posY);
			this.posX = Integer.parseInt(posX);
			this.width = Integer.parseInt(width);
			this.height = Integer.parseInt(height);
		
			// A coordinate of 0 skips all images, since it fails these checks.
			if (this.posX > 0 && this.posY > 0) {
				try {
					if (this.width == 0 && this.height == 0) {
						log.debug("The item is not visible, so images cannot be obtained.");
						return;
					}else{
						// Runs before fullImg is read, so a re-taken screenshot and the updated
						// posY are what gets cropped.
						updateIfElementIsNotVisible(context, webElement);
					}

					File filePath = new File(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/SCREENSHOT.png");
					fullImg = ImageIO.read(filePath);

					// OBJECT IMAGE
					img = getImageObject(posX, posY, width, height);

					// NEARBY IMAGES
					nearby = getNearbyImages(context, posX, posY, width, height);
					// getNearbyImages ends every path with ';', and split drops the trailing empty
					// entry, which leaves nine entries.
					String[] paths = nearby.split(";");

					this.nearbyImg1 = paths[0];
					this.nearbyImg2 = paths[1];
					this.nearbyImg3 = paths[2];
					this.nearbyImg4 = paths[3];
					this.nearbyImg5 = paths[4];
					this.nearbyImg6 = paths[5];
					this.nearbyImg7 = paths[6];
					this.nearbyImg8 = paths[7];
					this.nearbyImg9 = paths[8];
					log.debug("Images created");
					
				} catch(IOException | RuntimeException e){
					// A tile that could not be cropped or written leaves fewer than nine paths.
					log.error("Cannot create images.");
					log.debug(CommonUtil.getStackTraceException(e));
				}
			} else {
				log.debug("Images can not be taked");
			}
		}
	}
	
	
	/**
	 * Check if position values are not empty
	 * @param posXValue String
	 * @param posYValue String
	 * @param widthValue String
	 * @param heightValue String
	 * @return boolean
	 */
	private boolean checkPositionValues(String posXValue, String posYValue, String widthValue, String heightValue){
		if (!(posXValue.isEmpty() || posYValue.isEmpty() || widthValue.isEmpty() || heightValue.isEmpty())){
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Get nearby images
	 * @param posX String
	 * @param posY String
	 * @param width String
	 * @param height String
	 * @return String with file paths ending with ';'
	 */
	public String getNearbyImages(SearchContext context, String posX, String posY, String width, String height){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> SearchContext, posX=" + posX + ", posY=" + posY + ", width=" + width + ", height=" + height);
		PropertiesManager.readProperties();	
		StringBuilder nearbyPath = new StringBuilder();
		String path = "";
		
		try	{
			int newX = this.posX;
			int newY = this.posY;
			int newWidth = this.width;
			int newHeight = this.height;

			int maxSizeX = fullImg.getWidth();
			int maxSizeY = fullImg.getHeight();

			// Worked grid for x=100, y=200, w=50, h=20: tiles start at (50,180). Row 1 is x 50,
			// 100, 150 at y 180, row 2 is at y 200 (tile 5 is the element itself), and row 3 is at
			// y 220.
			int posXActual = newX - newWidth;
			int posYActual = newY - newHeight;

			for (int i = 1; i <= 9; i++) {
				// Clamping keeps every tile inside the screenshot, so near an edge tiles shift or
				// repeat instead of shrinking.
				if (posXActual < 0) {
					posXActual = 0;
				}
				if (posXActual >= maxSizeX - newWidth) {
					posXActual = maxSizeX - newWidth;
				}
				if (posYActual < 0) {
					posYActual = 0;
				}
				if (posYActual >= maxSizeY - newHeight) {
					posYActual = maxSizeY - newHeight;
				}

				// CREATE NEARBY IMAGE
				BufferedImage eleScreenShot = this.fullImg.getSubimage(posXActual, posYActual, newWidth, newHeight);
				// Tile files are numbered 1 to 9 and are overwritten on each call.
				path = PropertiesManager.rootPath + "/" + PropertiesManager.tempDir + "/" + PropertiesManager.NEARBY_IMG + i + ".png";
				File screenShotPath = new File(path);
				ImageIO.write(eleScreenShot, "png", screenShotPath);
				nearbyPath.append(path + ";");
				
				// NEXT POSITION X AND Y
				if (posXActual == 0) {
					// After a tile clamped to x=0, the next tile starts at the element's x; for
					// x=30, w=50 the row is 0, 30, 80.
					posXActual = newX;
				} else {
					posXActual = posXActual + newWidth;
				}
				
				// After tiles 3 and 6, x resets to the left column. y moves to the element's row,
				// then one height below it.
				if (i == LAST_TILE_OF_ROW_1) {
					posXActual = newX - newWidth;
					posYActual = newY;
				} else if (i == LAST_TILE_OF_ROW_2) {
					posXActual = newX - newWidth;
					posYActual = posYActual + newHeight;
				}
			}
			log.debug("Nearby images obtained");
		} catch(IOException e){
			log.error("Can't get nearby images");
		}

		return CommonUtil.nullToStr(nearbyPath.toString());
	}


	/**
	 * Get image text
	 * @param instance ITesseract
	 * @param img File
	 * @return String
	 */
	public String getTextFromImage(ITesseract instance, File img){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> ITesseract, File");
		String result = "";

		try {
			// The language is set on the caller's instance on each call, and any OCR failure
			// returns "".
			instance.setLanguage("eng");
			result = instance.doOCR(img);
		} catch (Exception e) {
			log.debug("Empty image text");
		}

		return result;
	}
	
	
	/**
	 * Compare two images 
	 * @param gmImg
	 * @param objImg
	 * @return true if are the same
	 */
	public Boolean compareImages(File gmImg, File objImg){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> File, File");
		try{
		    // ImageIO.read returns null for unreadable formats; that and any other failure are
		    // caught and give false.
		    BufferedImage biA = ImageIO.read(gmImg);
		    DataBuffer dbA = biA.getData().getDataBuffer();
		    int sizeA = dbA.getSize();  
		    BufferedImage biB = ImageIO.read(objImg);
		    DataBuffer dbB = biB.getData().getDataBuffer();
		    int sizeB = dbB.getSize();

		    // Only the sample buffers are compared: equal length and equal elements in order count
		    // as the same image.
		    if(sizeA == sizeB){
		        for(int i=0; i<sizeA; i++){
		            if(dbA.getElem(i) != dbB.getElem(i)){
		                log.debug("Images are different");
		                return false;
		            }
		        }
		        log.debug("Images are the same");
		        return true;
		    }
		    else{
		    	log.debug("Images are different");
		        return false;
		    }
		} catch(Exception e){
			log.debug("Some files are null");
		    return false;
		}
	}

	
	
	/**
	 * Compare images to assign AV weight
	 * @param gmImg File
	 * @param objImg File
	 * @param pos position of assigned AV
	 * @return concatenate String "position:1," or "position:0,"
	 */
	public String compareImagesToAV(File gmImg, File objImg, int pos){
		log.debug(new Throwable().getStackTrace()[0].getMethodName() + " --> File, File, position=" + pos);
		StringBuilder result = new StringBuilder();
		
		if (compareImages(gmImg, objImg)){
			// For example, pos 3 with matching images gives "3:1,".
			result.append(String.valueOf(pos) + ":1,");
		} else {
			result.append(String.valueOf(pos) + ":0,");
		}
		
		return result.toString();
	}

	
	/**
	 * Get a new screenshot if the element is not visible in the
	 * visualized page
	 * @param context SearchContext
	 * @param el WebElement
	 */
	public void updateIfElementIsNotVisible(SearchContext context, WebElement el){
		log.debug(new Throwable().getStackTrace()[0].getMethodName());
		
		WebDriver driver = CommonUtil.getDriver(context);
        JavascriptExecutor js = (JavascriptExecutor) driver;
        String function = "return arguments[0].getBoundingClientRect().y;";

        try {
        	// The element counts as outside the capture when posY + height reaches this height.
        	int maxY = ImageIO.read(new File(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/SCREENSHOT.png")).getHeight();
        	
        	// IF THE ELEMENT IS NOT VISIBLE IN THE CURRENT SCREENSHOT THEN TAKE A NEW ONE
        	if ((this.posY+this.height) >= maxY){
        		log.debug("The element is not visible in the current screenshot.");
        		js.executeScript("arguments[0].scrollIntoView(true);", el);
                
                Thread.sleep(1000L);
                js.executeScript("arguments[0].scrollIntoView(true);", el);
                log.debug("Scroll to the item.");
                
                // NEW SCREENSHOT
                TakesScreenshot scrShot =((TakesScreenshot)driver);
                // This replaces the stitched full-page file with a viewport-only capture, so later
                // crops use viewport coordinates.
                File SrcFile = scrShot.getScreenshotAs(OutputType.FILE);
                File DestFile =new File(PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/SCREENSHOT.png");
                FileUtils.copyFile(SrcFile, DestFile);
                log.debug("The screenshot has been saved with the visible element in the path=> " + PropertiesManager.rootPath + "/" + PropertiesManager.GMFiles + "/SCREENSHOT.png");
                
                // --- UPDATE PROPERTIES ---
                // The driver returns a Long for whole numbers and a Double otherwise
                double posYRel = ((Number) js.executeScript(function, el)).doubleValue();
            	// getBoundingClientRect().y is relative to the viewport, which matches the new
            	// capture. The cast truncates, so 412.7 gives 412. posX is left unchanged.
            	this.posY = (int) posYRel;
            	log.debug("Updated posY attribute with a new value => " + this.posY);
            	
            	// RETURN TO TOP OF WEB PAGE
                js.executeScript("window.scrollTo(0, -document.body.scrollHeight);");
                log.debug("Going back to the beginning of the web.");
                
                
        	}
        } catch(IOException e){
            log.error("Error copying image to new path.");
            log.debug(CommonUtil.getStackTraceException(e));
        } catch(InterruptedException e){
        	log.debug(CommonUtil.getStackTraceException(e));
        } catch(Exception e){
        	log.debug(CommonUtil.getStackTraceException(e));
        }
	}
	
}
