/*
 * Maps one row of sp_sync_log: a single INFO or ERROR record from a synchronization run. Each row
 * is tagged with its stage and whatever context applies, such as run, shop, HTTP call, content
 * item or file. Every mapped column except the generated id is marked non-updatable, so rows are
 * inserted once and not changed through JPA. The public length constants expose several column
 * sizes to other code.
 */
package su.obvaza.ads.smartplacement.persistance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "sp_sync_log")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SpSyncLog {

    /**
     * Each constant is the length of the column that uses it. The private ones are only used by
     * the mappings in this class.
     */
    public static final int MESSAGE_MAX_LENGTH = 1000;
    public static final int EXCEPTION_MAX_LENGTH = 4000;
    public static final int ENDPOINT_MAX_LENGTH = 500;
    public static final int EXTERNAL_ID_MAX_LENGTH = 200;
    private static final int ID_MAX_LENGTH = 100;
    private static final int HTTP_METHOD_MAX_LENGTH = 10;
    private static final int ENUM_MAX_LENGTH = 50;
    public static final int CONTENT_ID_MAX_LENGTH = 100;
    public static final int SHOP_ID_MAX_LENGTH = 200;
    public static final int SHOP_CODE_MAX_LENGTH = 200;
    public static final int ERROR_TYPE_MAX_LENGTH = 200;

    /**
     * With IDENTITY generation the database assigns the key on insert, so the id stays null on a
     * built entity until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Nothing in this class fills in the timestamp, and the column is non-null, so whoever builds
     * the row must set it.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * Stored as the constant name, so renaming an SpSyncLogLevel constant would stop existing rows
     * from mapping back.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "level", nullable = false, updatable = false, length = ENUM_MAX_LENGTH)
    private SpSyncLogLevel level;

    @Enumerated(EnumType.STRING)
    @Column(name = "stage", updatable = false, length = ENUM_MAX_LENGTH)
    private SpSyncStage stage;

    @Column(name = "run_id", updatable = false, length = ID_MAX_LENGTH)
    private String runId;

    @Column(name = "shop_id", updatable = false, length = SHOP_ID_MAX_LENGTH)
    private String shopId;

    @Column(name = "shop_code", updatable = false, length = SHOP_CODE_MAX_LENGTH)
    private String shopCode;

    @Column(name = "http_method", updatable = false, length = HTTP_METHOD_MAX_LENGTH)
    private String httpMethod;

    @Column(name = "endpoint", updatable = false, length = ENDPOINT_MAX_LENGTH)
    private String endpoint;

    @Column(name = "http_status", updatable = false)
    private Integer httpStatus;

    @Column(name = "attempt", updatable = false)
    private Integer attempt;

    /**
     * The column is twice CONTENT_ID_MAX_LENGTH, that is 2 × 100 = 200 characters.
     */
    @Column(name = "content_id", updatable = false, length = CONTENT_ID_MAX_LENGTH * 2)
    private String contentId;

    @Column(name = "external_id", updatable = false, length = EXTERNAL_ID_MAX_LENGTH)
    private String externalId;

    @Column(name = "ads_file_id", updatable = false)
    private Long adsFileId;

    @Column(name = "error_type", updatable = false, length = ERROR_TYPE_MAX_LENGTH)
    private String errorType;

    @Column(name = "exception_text", updatable = false, length = EXCEPTION_MAX_LENGTH)
    private String exceptionText;

    /**
     * Only message, level and created_at are required. Every other context column may be left
     * null.
     */
    @Column(name = "message", nullable = false, updatable = false, length = MESSAGE_MAX_LENGTH)
    private String message;
}
