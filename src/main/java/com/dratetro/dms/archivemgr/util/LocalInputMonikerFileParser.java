/*
 * Reads an XML moniker file and turns each mob element into one AvidAssetFileInfo. For each mob,
 * the first aaf child gives the AAF ID and path. Every mxf child becomes a locator paired with a
 * key: the mxf clipid, or the AAF ID when clipid is empty. Any exception while reading or parsing
 * is logged rather than thrown, so callers get whatever entries were built before it, possibly an
 * empty list.
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.dms.archivemgr.datastructure.AvidAssetFileInfo;
import com.dratetro.workgroup.abplugins.metadata.locator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.common.Pair;
import net.nxn.common.XMLHelper;

import org.xml.sax.SAXException;

public class LocalInputMonikerFileParser {
    protected Logger s_logger = Logger.getLogger(LocalInputMonikerFileParser.class.getPackage().getName());

    /**
     * Shared instance, built on the first getInstance call and reused afterwards.
     */
    private static LocalInputMonikerFileParser theInstance = null;

    public static LocalInputMonikerFileParser getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new LocalInputMonikerFileParser();
        }

        return theInstance;
    }

    private LocalInputMonikerFileParser()
    {

    }

    public List<AvidAssetFileInfo> execute(File inputFile) throws FileNotFoundException, IOException, SAXException
    {
        s_logger.info("LocalInputMonikerFileParser::executefileInfo ");

        List<AvidAssetFileInfo> result = new ArrayList<AvidAssetFileInfo>();

        FileReader inputFileReader = null;
        try
        {
            s_logger.info("LocalInputMonikerFileParser::executefileInfo on file" + inputFile.getAbsolutePath() + ",size="+inputFile.length());

            inputFileReader = new FileReader(inputFile);

            XMLHelper root = XMLHelper.getDocumentRoot(inputFileReader);

            XMLHelper ch[] = root.getElementsByTagName("mob");

            for (XMLHelper item : ch)
            {
                AvidAssetFileInfo fileInfo = new AvidAssetFileInfo();

                // Get the AAF file info (only the first entry is used)
                XMLHelper aaf[] = item.getChildrenByTagName("aaf");
                for (XMLHelper aafitem : aaf)
                {
                    // A missing id attribute yields the default empty string rather than null.
                    String aafID = aafitem.getAttribute("id", "");
                    String aafFilepath = aafitem.getContent();
                    fileInfo.aafFile = new Pair<String,String>(aafID, aafFilepath);
                    // Only the first aaf child is read; any later ones are ignored.
                    break;
                }
                s_logger.info("LocalInputMonikerFileParser::executefileInfo, fileInfo.aafFile="+fileInfo.aafFile.getFirst()+","+fileInfo.aafFile.getSecond());

                // Get the MXF file info
                XMLHelper mxf[] = item.getChildrenByTagName("mxf");
                for (XMLHelper mxfItem : mxf)
                {
                    String mxfID = mxfItem.getAttribute("id", "");
                    // clipid decides which key the locator is stored under below; if the attribute
                    // is absent it reads as an empty string.
                    String mmobID = mxfItem.getAttribute("clipid", "");
                    String mxfFilepath = mxfItem.getContent();

                    // The locator name is not recorded here; it is left empty.
                    String mxfName = "";
                    String mxfTT = mxfItem.getAttribute("mediatype", "");
                    String mxfUID = mxfItem.getAttribute("resolutionUID", "");

                    String mxfFormat = mxfItem.getAttribute("format", "");

                    String mxfSize = mxfItem.getAttribute("size", "");
                    String mxfSampleRate = mxfItem.getAttribute("sample_rate", "");
                    String mxfSampleSize = mxfItem.getAttribute("sample_size", "");

                    // The argument order must match the locator constructor: id, path, name, media
                    // type, resolution UID, format, size, sample rate, sample size.
                    locator loc = new locator(mxfID, mxfFilepath, mxfName, mxfTT, mxfUID, mxfFormat, mxfSize, mxfSampleRate, mxfSampleSize);
                    // Example: clipid "" keys the locator by this mob's AAF ID, while clipid "M1"
                    // keys it by "M1".
                    if (mmobID == null || mmobID.length() == 0)
                    {
                        s_logger.info("LocalInputMonikerFileParser::executefileInfo, fileInfo.mxfFiles.add("+fileInfo.aafFile.getFirst()+","+loc+")");

                        // Associate MXF with AAF file
                        fileInfo.mxfFiles.add(new Pair<String,locator>(fileInfo.aafFile.getFirst(), loc));
                    }
                    else
                    {
                        s_logger.info("LocalInputMonikerFileParser::executefileInfo, fileInfo.mxfFiles.add("+mmobID+","+loc+")");

                        // Associate MXF with the mmobid of the master clip
                        fileInfo.mxfFiles.add(new Pair<String,locator>(mmobID, loc));
                    }
                }
                // The entry is added only after all its mxf children are read, so an exception
                // partway through a mob drops that mob but keeps the earlier ones.
                result.add(fileInfo);
            }
        }
        catch (Exception e)
        {
            // Any exception from opening, parsing or walking the XML ends the loop here. It is
            // logged, and the list built so far is returned instead of being thrown.
            s_logger.log(Level.SEVERE, "Failed to find .xml file:" + inputFile.getAbsolutePath(), e);
        }
        finally
        {
            if (inputFileReader != null)
            {
                try
                {
                    // The reader is closed in finally so it is released on both success and
                    // failure; a failure to close is only logged at FINE.
                    inputFileReader.close();
                } catch (IOException e)
                {
                    s_logger.log(Level.FINE, "failed to close reader", e);
                }
            }
        }

        // Holds one entry per mob processed before any failure, in document order.
        return result;
    }
}
