package belsatec.implant;

import romexis_lib_imaging.typesg.Implant;

/**
 * 
 * <p>Title: IImplantStateNotifier</p>
 *
 */
public interface IImplantStateNotifier 
{
    /**
     * getCurrentImplant
     * 
     * @return Implant
     */
    public Implant getCurrentImplant();
}
