/*
 * Builds Image objects from image elements in a list root. Each image's named attributes are read
 * into typed fields, and each nested index element is collected into the image's index list. Start
 * tags set the scratch image's fields and empty its index list. Index end tags append a clone of
 * the scratch index, and image end tags append a clone of the image.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.Image;
import com.tms.android.lib.models.Index;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ImageParser {
	
	RootElement root = new RootElement("list");
	Element imageNode = root.getChild("image");
	
	public List<Image> parseDataSet(final String xml){
		List<Image> images = new ArrayList<Image>();
		final Image image = new Image();
		final Index index = new Index();
		final Element indexNode = imageNode.getChild("index");
		imageNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				image.setDatabase(at.getValue("database"));
				image.setAppId(at.getValue("appId"));
				// Integer.parseInt throws on a missing or non-numeric imageCount or categoryId.
				// The exception leaves Xml.parse and is caught below, so only the images finished
				// earlier are returned.
				image.setImageCount(Integer.parseInt(at.getValue("imageCount")));
				image.setDescription(at.getValue("descr"));
				image.setScanDate(at.getValue("scanDate"));
				image.setCategoryId(Integer.parseInt(at.getValue("categoryId")));
				image.setId(at.getValue("id"));
				// The list is emptied at each image start, before that image's index elements are
				// appended.
				image.getIndexes().clear();
			}
			
		});
		
		imageNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				images.add((Image) image.clone());
			}
			
		});
		
		indexNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				// A missing or non-numeric type attribute likewise throws and ends the whole
				// parse.
				index.setType(Integer.parseInt(at.getValue("type")));
				index.setValue(at.getValue("value"));
			}
			
		});
		
		indexNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				image.getIndexes().add((Index) index.clone());
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return images;
	}
}
