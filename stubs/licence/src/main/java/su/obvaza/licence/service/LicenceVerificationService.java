/*
 * Stand-in for the maker's licence library (su.obvaza.licence). It can not verify the maker's
 * signatures, so it refuses every licence: the answer is never OK.
 */
package su.obvaza.licence.service;

import su.obvaza.licence.objects.LicenceInfo;
import su.obvaza.licence.objects.LicenceInputData;

public class LicenceVerificationService {

    private final LicenceService licenceService;

    public LicenceVerificationService(LicenceService licenceService) {
        this.licenceService = licenceService;
    }

    public LicenceInfo getLicenceInfo(LicenceInputData inputData) {
        return new LicenceInfo(null, LicenceInfo.ErrorCode.KEY_LICENCE_NOT_FOUND, null);
    }
}
