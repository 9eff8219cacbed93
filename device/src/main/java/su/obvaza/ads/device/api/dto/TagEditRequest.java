package su.obvaza.ads.device.api.dto;

import su.obvaza.ads.device.service.EditTagData;

public record TagEditRequest(String name) {

    /**
     * The name passes through unchanged, including null.
     */
    public EditTagData toDomain() {
        return new EditTagData(name);
    }
}
