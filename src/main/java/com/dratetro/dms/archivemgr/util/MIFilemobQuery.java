package com.dratetro.dms.archivemgr.util;

import com.dratetro.dms.utils.algorithm.IRetryOperation;
import com.dratetro.dms.utils.algorithm.RetryOperation;
import com.dratetro.mi.media.dto.AmaMode;
import com.dratetro.mi.media.dto.DataSource;
import com.dratetro.mi.media.dto.FormatDescriptor;
import com.dratetro.mi.media.dto.UmidDto;
import com.dratetro.ummd.UMID;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.ConvergedMediaIndexerServices;
import com.dratetro.workgroup.abplugins.util.MediaIndexerServiceFactory;
import com.dratetro.workgroup.media.FormatDescriptorException;
import com.dratetro.workgroup.media.FormatDescriptorUtil;
import com.dratetro.workgroup.media.MediaDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.PropertyMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Query class implementation for filemobs
 *
 */
public class MIFilemobQuery implements MobQuery, PathByIDQuery
{
	/**
	 * Most file mob IDs sent to findByFmobId in one call; for example, 450 IDs go as chunks of
	 * 200, 200 and 50.
	 */
	static final int QUERY_MI_CHUNK_SIZE = 200;
	private static final Logger s_logger = Logger.getLogger(FileMobQuery.class.getPackage().getName());
	/**
	 * Stays null after the no-arg constructor, and every MI call below dereferences it.
	 */
	private ConvergedMediaIndexerServices mediaIndexerService = null;
	/**
	 * Property keys loaded together by the getAll call in queryResolutionStatus.
	 */
	private static List<PropertyKey> fileMobProperties = new ArrayList<PropertyKey>(5);
	static
	{
		fileMobProperties.add( AvPropertyKeys.FILEMOBFORMATDIRECT );
		fileMobProperties.add( AvPropertyKeys.TRACKTYPEDIRCT );
		fileMobProperties.add( AvPropertyKeys.RESOLUTIONUIDDIRECT );
		fileMobProperties.add( AvPropertyKeys.FILE_MOB_LOCATORDIRECT );
		fileMobProperties.add( AvPropertyKeys.FILEMOBAFFINITYDIRECT );
	}

	/*
	 * constructor for local filemob query - does not use MI
	 */
	public MIFilemobQuery()
	{
		// do nothing
	}

	/*
	 * constructor for remote filemob query - uses MI
	 */
	public MIFilemobQuery(Node node) throws CommandFailedException
	{
		try
		{
			// Any failure here, including the null-service exception thrown just below, reaches
			// the callers wrapped in CommandFailedException.
			mediaIndexerService = MediaIndexerServiceFactory.getService(node);
			if (mediaIndexerService == null)
			{
					throw new CommandFailedException("MediaIndexer error : createProxy failed");
			}
		}
		catch(Exception e)
		{
			throw new CommandFailedException(e);
		}
	} // constructor for remote filemob query

	/**
	 * query the status for the filemob resolution for the given moniker
	 *
	 * @param moniker -moniker for query
	 * @return MobQueryResult -status of the filemob resolution
	 * @throws CommandFailedException -
	 */

	public MobQueryResult queryResolutionStatus(Node moniker)
	throws CommandFailedException
	{
		String fileMobIDArray[] = {moniker.getName()};
		// Only one ID is queried, so result[0] tells whether MI returned a path for this moniker.
		boolean[] result = getExistenceById(Arrays.asList(fileMobIDArray));
		if (result.length >0)
		{
			PropertyMap pmap = moniker.properties().getAll( fileMobProperties );
			String res = pmap.getString( AvPropertyKeys.FILEMOBFORMATDIRECT, "" );
			String VCID= pmap.getString( AvPropertyKeys.RESOLUTIONUIDDIRECT, "0" );
			String type= pmap.getString( AvPropertyKeys.FILE_MOB_TYPEDIRECT, "" );
			// isChanged is true when MI disagrees with this stored flag: the mob is missing but
			// stored "0", or found but stored "1".
			String offline = pmap.getString(AvPropertyKeys.FILEMOBSTATUS, "0");

			// If the filemob is not onLine from getExistenceByID call
			// It means the filemob needs to be restored.
			String status;
			boolean isChanged;
			if (!result[0])
			{
				// When MI has no path, REMOTEDIRECT "1" reports nearonline and any other value
				// reports offline.
				if( "1".equals (pmap.getString(AvPropertyKeys.REMOTEDIRECT, "0")))
				{
					status = "nearonline";
				} else
				{
					status = "offline";
				}
				isChanged = offline.equals("0");
			} else
			{
				status = "online";
				isChanged = offline.equals("1");

				//update the DB filemob locator if needed
				updateLocator(moniker, pmap, fileMobIDArray);
			}
			s_logger.info("Query MI file ID:" + fileMobIDArray[0] + "=" + status);
			return new MobQueryResult(res, VCID, type, status, isChanged);
		} else
		{
			// 0 result means general error occurs.
			throw new CommandFailedException("MediaIndexer getExistenceFromId return null result");
		}
	} // queryResolutionStatus

	/**
	 * update filemob locator in DB based on MI query result.
	 */
	private void updateLocator(Node moniker, PropertyMap pmap, String[] fileMobIDArray)
	{
		try
		{
			String DbPath = pmap.getString( AvPropertyKeys.FILE_MOB_LOCATORDIRECT, "" );
			// Makes a second MI lookup for the same ID; a null first entry means MI had no path,
			// and the stored locator is kept.
			String[] miPath = (String[])queryPathByID(fileMobIDArray);
			if (miPath != null && miPath[0] != null)
			{
				// Only MI's path is normalized; for example, C:\Media\a.mxf becomes C:/Media/a.mxf
				// before the comparison.
				String newPath = miPath[0].replace('\\', '/');

				// compare with backslashes normalized to forward slashes, ignoring case
				if (!DbPath.equalsIgnoreCase(newPath))
				{
					s_logger.info("Updated locator to : "+newPath);
					moniker.properties().set(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, newPath);
				}
			}

		} catch (CommandFailedException e)
		{
			// if MI doesn't find locator don't update DB entry - just log
			s_logger.log(Level.INFO, "MI did not find path so don't update", e);
		}
	}

	// ------------------------------------------------------------------------
	// FROM BELOW IS doing for MobQuery interface
	// ------------------------------------------------------------------------
	/**
	 * query the existence for each given filemob ids.
	 *
	 * @param idStringArray
	 * @return boolean[] -boolean array of filemob ids' existence
	 * @throws CommandFailedException -
	 */
	public boolean[] queryFileMobExists(String[] idStringArray)
	throws CommandFailedException
	{
		// Returns one boolean per ID, in input order.
		return getExistenceById(Arrays.asList(idStringArray));
	} // queryFileMobExists

	/*
	 * query path for given filemobIDs.
	 */
	public Object queryPathByID(String[] idString)
	throws CommandFailedException
	{
		// The value is always a String[] from queryFilePathByID, which the cast in updateLocator
		// relies on.
		return queryFilePathByID(idString);
	} // queryPathByID
	
	/**
	 * given a list of MIF filemobIDs return which of them currently exist
	 * @param ids list of filemobIDs represented as Strings
	 * @return boolean array of filemob ids' existence
	 */
	private boolean[] getExistenceById(List<String> ids)
	throws CommandFailedException
	{
		// Every slot starts false, so an ID without a path reads as absent.
		boolean result[] = new boolean[ids.size()];
		
		List<String> paths = getPathByIdHelper(ids);
		for (int i=0; i<paths.size(); i++)
		{
			result[i] = (paths.get(i) != null);
		}
		return result;
	} //getExistenceById
	
	
	/**
	 * Convert the String representation of filemobIDs -
	 * the preferred means of storing filemobIDs for MIFs	 *
	 * @param idArray array of filemobIDs represented as Strings
	 * @return array of UMIDs
	 */
	protected static UMID[] toUMID(String[] idArray)
	{
		// The output is index-aligned with idArray.
		UMID ids[] =  new UMID[idArray.length];
		for (int i=0;i<idArray.length; i++)
		{
			ids[i] = new UMID(idArray[i]);
		}
		return ids;
	} //toUMID


	/**
	 * Call MediaIndexerServices.findPathByFileMobId to query
	 * if this filemobID exists.
	 *
	 * @param umids list of filemobIDs
	 * @return Map map containing filemobIDs and their paths
	 * @throws CommandFailedException if the query fails
	 */
	protected Map<UmidDto,Collection<String>> findPathByFileMobIdUsingMI(final List<UmidDto> umids)
	throws CommandFailedException
	{
	  s_logger.fine("findPathByFileMobIdUsingMI("+umids.size()+")");

	  RetryOperation<Map<UmidDto,Collection<String>>> retryOp = new RetryOperation<Map<UmidDto,Collection<String>>>(3, 100);
	  Map<UmidDto,Collection<String>> r = new HashMap <UmidDto,Collection<String>> ();
	  try {
             r = retryOp.execute(new IRetryOperation<Map<UmidDto,Collection<String>>>() {
                private Map<UmidDto,Collection<String>> result = new HashMap <UmidDto,Collection<String>> ();
                public Map<UmidDto,Collection<String>> call() throws Exception {
                   result = mediaIndexerService.findPathByFileMobId(umids, AmaMode.NON_AMA);
                   s_logger.fine("findPathByFileMobIdUsingMI returning "+result.size());
                   return result;
                }
                public boolean success() {
                   return true;
               }
             });
	  } catch(Exception e) {
	     s_logger.log(Level.INFO," findPathByFileMobIdUsingMI, caught Exception"+e.getMessage(),e);
	     throw new CommandFailedException(e);
	  }
	  return r;
	}


	/**
	 * Call MediaIndexerServices.isFormatDescriptorInterfaceSupported to query
	 * if this MI version support new FormatDescriptorInterface
	 *
	 * @return boolean
	 */
	protected boolean isFDInterfaceSupportedUsingMI()
	{
	  s_logger.fine("isFDInterfaceSupportedUsingMI()");

	  RetryOperation<Boolean> retryOp = new RetryOperation<Boolean>(3, 100);
	  // Stays false when MI cannot be asked, and false selects the UMID path lookup.
	  Boolean r = new Boolean(false);
	  try {
             r = retryOp.execute(new IRetryOperation<Boolean>() {
                private boolean result = false;
                public Boolean call() throws Exception {
                   result = mediaIndexerService.getVersion().isFormatDescriptorInterfaceSupported();
                   return result;
                }
                public boolean success() {
                   return true;
                }
             });
          } catch(Exception e) {
             s_logger.log(Level.INFO," isFDInterfaceSupportedUsingMI, caught Exception"+e.getMessage(),e);
	  }
	  return r;
	} // isFDInterfaceSupportedUsingMI

	/**
	 * If execute throws, the failure is thrown on as CommandFailedException.
	 */
	protected Map<UmidDto, Collection<DataSource>>findMediaByFileMobIdUsingMI(final List<UmidDto> umids)
	throws CommandFailedException
	{
		s_logger.fine("findMediaByFileMobIdUsingMI(" + umids.size() + ")");
		RetryOperation<Map<UmidDto, Collection<DataSource>>> retryOp = new RetryOperation<Map<UmidDto, Collection<DataSource>>>(3, 100);
		Map<UmidDto, Collection<DataSource>> r = new HashMap <UmidDto, Collection<DataSource>> ();
		try
		{
			r = retryOp.execute(new IRetryOperation<Map<UmidDto, Collection<DataSource>>>()
			{
				private Map<UmidDto, Collection<DataSource>> result = new HashMap <UmidDto, Collection<DataSource>> ();
				public Map<UmidDto, Collection<DataSource>> call() throws Exception
				{
					result = mediaIndexerService.findMediaByFileMobId(umids, AmaMode.NON_AMA);
					s_logger.fine("findMediaByFileMobId returning " + result.size());
					return result;
				}

				public boolean success()
				{
					return true;
				}
			});
		} catch(Exception e)
		{
			s_logger.log(Level.INFO," findMediaByFileMobIdUsingMI, caught Exception"+e.getMessage(),e);
			throw new CommandFailedException(e);
		}
		return r;
	} // findMediaByFileMobIdUsingMI

	/**
	 * If execute throws, the failure is thrown on as CommandFailedException.
	 */
	protected List<FormatDescriptor> findByFmobIdUsingMI(final List<UmidDto> fmobIDList)
	throws CommandFailedException
	{
		s_logger.fine("findByFmobIdUsingMI(" + fmobIDList.size() + ")");
		RetryOperation<List<FormatDescriptor>> retryOp = new RetryOperation<List<FormatDescriptor>>(3, 100);
		List<FormatDescriptor> r = new ArrayList<FormatDescriptor>();
		try
		{
			r = retryOp.execute(new IRetryOperation<List<FormatDescriptor>>()
			{
				private List<FormatDescriptor> result = new ArrayList<FormatDescriptor>();

				public List<FormatDescriptor> call() throws Exception
				{
					result = mediaIndexerService.findByFmobId(fmobIDList);
					s_logger.fine("findByFmobId returning " + result.size());
					return result;
				}

				public boolean success()
				{
					return true;
				}
			});
		} catch(Exception e)
		{
			s_logger.log(Level.INFO," findByFmobIdUsingMI, caught Exception"+e.getMessage(),e);
			throw new CommandFailedException(e);
		}
		return r;
	} // findByFmobIdUsingMI


	 /**
    * Logic to get path for filemobIDs.
    *
    * @param ids
    * @return list of path string associated with filemobIDs
    * @throws CommandFailedException -
    */
   List<String> getPathByIdHelper(List<String> ids) throws CommandFailedException
   {
      // store locators in a list in the same order as the fileMobIDs
      List<String> paths = new ArrayList<String>();

      // Null or empty ids return an empty list without contacting MI.
      if (!CollectionUtils.isEmpty(ids))
      {
         if (isFDInterfaceSupportedUsingMI())
         {
            // FormatDescriptorInterface supported by MI
            s_logger.fine("Use new MI interface because isFormatDescriptorInterfaceSupported() returns true");
            getPathByIDHelperForFD(ids, paths);
            if (!CollectionUtils.isEmpty(paths))
            {
               // Only the first entry is checked: an empty string there reruns the whole lookup
               // through DataSource, which replaces every entry; a null first entry does not
               // trigger it.
               String p = paths.get(0);
               // an empty path falls back to the DataSource interface
               if (p != null && p.isEmpty())
               {
                  s_logger.info("Found empty file path from MI, calling DataSource interface");
                  getPathByIDHelperForDataSource(ids, paths);
               }
            }
         }
         else
         {
            s_logger.fine("Use old MI interface because isFormatDescriptorInterfaceSupported() returns false");
            getPathByIDHelperForUMID(ids, paths);
            if (!CollectionUtils.isEmpty(paths))
            {
               String p = paths.get(0);
               // an empty path falls back to the DataSource interface
               if (p != null && p.isEmpty())
               {
                  s_logger.info("Found empty file path from MI, calling DataSource interface");
                  getPathByIDHelperForDataSource(ids, paths);
               }
            }
         }
      }

      return paths;
   }

    /**
     * Appends to paths without clearing it, unlike the FD and DataSource helpers.
     */
    protected void getPathByIDHelperForUMID(List<String>ids, List<String> paths)
	throws CommandFailedException
	{
		// query each node for file moblocator using MI interface.
		if (! CollectionUtils.isEmpty(ids))
		{
			List<UmidDto> umids = new ArrayList<UmidDto>(ids.size());
			for (String idString : ids)
			{
                UMID id = new UMID(idString);
	            // Only the low 32 bits of the label's high word survive intValue; for example,
	            // 0x0000000100000002L passes 2.
	            umids.add(new UmidDto(new Long(id.getUniversalLabel().getMostSignificantBits()).intValue(),
	            					  id.getUniversalLabel().getLeastSignificantBits(),
	            					  id.getInstanceNumber(),
	                                  id.getMaterialNumber().getMostSignificantBits(),
	                                  id.getMaterialNumber().getLeastSignificantBits()));
			}
			Map<UmidDto,Collection<String>> resMap = findPathByFileMobIdUsingMI(umids);
			// Walking umids rather than the map keeps paths index-aligned with ids, with null
			// marking a missing path.
			for (UmidDto idto : umids)
			{
				Collection<String> path = resMap.get(idto);
				if (path != null && ! path.isEmpty())
				{
				   // When MI returns several paths, only the first is used.
				   String p = path.iterator().next();
				   paths.add(p);
				} else
				{
				   paths.add (null);
				}
			}
		}
	} // getPathByIDHelperForUMID



	protected void getPathByIDHelperForDataSource(List<String>ids, List<String> paths)
	throws CommandFailedException
	{
		// query each node for file moblocator using MI interface. 
		// AND placed in list in order of list
		if (! CollectionUtils.isEmpty(ids))
		{
 			// OK - extract just the first path where it exists and
 			//set that as the right one.
  		    paths.clear();
   		    // paths has already been cleared, so this lookup replaces any earlier results instead
   		    // of adding to them.
   		    List<UmidDto> umids = new ArrayList<UmidDto>(ids.size());
            for (String idString : ids) {
                UMID id = new UMID(idString);
	            umids.add(new UmidDto(new Long(id.getUniversalLabel().getMostSignificantBits()).intValue(),
	            					  id.getUniversalLabel().getLeastSignificantBits(),
	            					  id.getInstanceNumber(),
	                                  id.getMaterialNumber().getMostSignificantBits(),
	                                  id.getMaterialNumber().getLeastSignificantBits()));
	        }
		    Map<UmidDto,Collection<DataSource>> resMap = findMediaByFileMobIdUsingMI(umids);
		    for (UmidDto idto : umids)
		    {
		    	Collection<DataSource> dataSource = resMap.get(idto);
			    if (dataSource != null && ! dataSource.isEmpty()) {
				    // The clip path of the first DataSource is used and the rest are ignored.
				    String p = dataSource.iterator().next().getClipPath();
				    paths.add (p);
				    s_logger.fine("adding MI path="+p);
				} else {
				    paths.add (null);
				    s_logger.fine("adding MI path=null");
				}
  		    }
		    s_logger.fine("MI paths.size()="+paths.size());

		 } // if (! CollectionUtils.isEmpty(ids))
	} // getPathByIDHelperForDataSource

     /**
      * Queries MI in chunks, gathers the results by file mob ID string, then rebuilds paths in the
      * order of ids.
      */
     protected void getPathByIDHelperForFD(List<String>ids, List<String> paths)
   	throws CommandFailedException
   	{
	     s_logger.info("getPathByIDHelperForFD("+ids.size()+","+paths.size()+")");
         Map<String,String> idToPathMap = new HashMap<String,String>();
		// query each node for file moblocator using MI interface. 
		// AND placed in list in order of list
	     paths.clear();
         for (int index = 0; index < ids.size(); index += QUERY_MI_CHUNK_SIZE)
         {
            UmidDto fmobID = null;
            String id = null;
            List<UmidDto> fmobIDList = new ArrayList<UmidDto>(QUERY_MI_CHUNK_SIZE);
            // The second bound stops the last chunk at the end of the list.
            for (int j = 0; j < QUERY_MI_CHUNK_SIZE && (index + j) < ids.size(); j++)
            {
               id = ids.get(index + j);
               fmobID = UmidDto.createDtoFromStringRepresentation(id);
               fmobIDList.add(fmobID);
            }

            List<FormatDescriptor> fdList = findByFmobIdUsingMI(fmobIDList);
            for (FormatDescriptor miFormatDescriptor : fdList)
            {
               MediaDescriptor mediaDescriptor = FormatDescriptorUtil.convertMIFormatDescriptor(miFormatDescriptor);
               try
               {
                  // If getLocator fails, the error is logged and that ID is left out of the map,
                  // so its path becomes null.
                  idToPathMap.put(mediaDescriptor.getFileMobID(), mediaDescriptor.getLocator());
                  s_logger.fine("getPathByIDHelperForFD idToPathMap.put("+mediaDescriptor.getFileMobID()+","+mediaDescriptor.getLocator());
               } catch (FormatDescriptorException e)
               {
                  s_logger.log(Level.SEVERE, "failed mediaDescriptor.getLocator()", e);
               }
            }
         }
         for (String id : ids)
         {
            // The lookup is by exact string, so a returned ID must match the caller's string form;
            // duplicate IDs each get the same path.
            paths.add(idToPathMap.get(id));
         }
   	} // getPathByIDHelperForFD

 	/**
	 * Logic to get path for filemobIDs.
	 * 
	 * @param ids
	 * @return list of path string associated with filemobIDs
	 * @throws CommandFailedException -
	 */
    private List<String> getPathById(List<String>ids)
    throws CommandFailedException
    {
    	return getPathByIdHelper(ids);
	}
    
    /**
	 * Get path for filemobIDs.
	 * 
	 * @param id
	 * @return string array of path associated with filemobIDs
	 * @throws CommandFailedException -
	 */

    public String[] queryFilePathByID(String[] id)
    throws CommandFailedException
    {
        // The array matches id in length and order, with null where no path was found.
        return getPathById(Arrays.asList(id)).toArray(new String[id.length]);
    } // queryFilePathByID
	
	
}
