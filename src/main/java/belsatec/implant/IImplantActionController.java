package belsatec.implant;

import java.util.Vector;

import belsatec.tools.DatabaseController;

import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.Implant;

/**
 * 
 * <p>Title: IImplantActionController</p>
 * <p>Description: The intended implementer of this interface is an ImplantActionController object</p>
 *
 */
public interface IImplantActionController 
{
    /**
     * getDatabaseController
     * 
     * @return the assigned DatabaseController instance
     */
    public DatabaseController getDatabaseController();
    
    /**
     * addModelChangeListener
     * 
     * @param ml ModelChangeListener implementor
     */
    public void addModelChangeListener(ModelChangeListener ml); 
    
    /**
     * setImplantAdding
     * 
     * @param implantLib CImplantLib
     */
    public void setImplantAdding(CImplantLib implantLib);
    
    /**
     * addAllImplants
     * 
     * @param libItems Vector
     */
    public void addAllImplants(Vector<CImplantLib> libItems);

    /**
     * setDefaultImplant
     * 
     * @param libItem CImplantLib
     */
    public void setDefaultImplant(CImplantLib libItem);
    
    /**
     * matchCurrentImplant
     * 
     * @param implantLib CImplantLib
     */
    public void matchCurrentImplant(CImplantLib implantLib);
    
    /**
     * addLibraryImplant
     * 
     * @param libM CImplantLib
     * @throws Exception
     */
    public void addLibraryImplant(CImplantLib libM) throws Exception;
    
    /**
     * updateLibraryImplant
     * 
     * @param libM CImplantLib
     * @throws Exception
     */
    public void updateLibraryImplant(CImplantLib libM) throws Exception;
    
    /**
     * deleteLibraryImplant
     * 
     * @param libM CImplantLib
     * @throws Exception
     */
    public void deleteLibraryImplant(CImplantLib libM) throws Exception;
    
    /**
     * deleteLibraryImplants
     * 
     * @param manufacName String
     * @param prlnName String
     * @throws java.lang.Exception
     */
    public void deleteLibraryImplants(String manufacName, String prlnName) throws Exception;
    
    /**
     * updateCurrentImplant
     * 
     * @param item Implant
     */
    public void updateCurrentImplant(Implant item);
    
}
