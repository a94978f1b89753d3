/*
 * Callback contract for fetching a cloud case identified by sEN and fileNum, with a flag for
 * encrypted cases, and then opening that case.
 */
package belsatec.cloud;

public interface ICloudSteward {


    /**
     *  Downloads the file from the cloud server
     */
    public void processCloudDownload(String sEN, int fileNum, boolean encryptedCloudCase);

    /**
     * opens downloaded or selected cloudcase
     */
    public void openDownlodedCloudCase(String sEN, int fileNum);

}
