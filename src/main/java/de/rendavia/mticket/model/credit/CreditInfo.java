/*
 * Holds one customer credit and builds the list of them from the sync DTOs. fromCreditDtoList
 * keeps the DTO order and makes one CreditInfo per DTO, copying name, description and credit text
 * unchanged.
 */
package de.rendavia.mticket.model.credit;

import de.rendavia.mobileservice.sync.dto.CreditDto;
import de.rendavia.mticket.model.product.ProductIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A credit of the customer: the product it belongs to, its name, description and the remaining
 * credit as text.
 */
public class CreditInfo {
    private final ProductIdentifier productIdentifier;
    private final String name;
    private final String description;
    private final String creditText;

    public CreditInfo(ProductIdentifier productIdentifier, String name, String description, String creditText) {
        this.productIdentifier = productIdentifier;
        this.name = name;
        this.description = description;
        this.creditText = creditText;
    }

    /**
     * dtos must not be null, and each DTO needs an identifier; an empty list gives an empty
     * result.
     */
    public static List<CreditInfo> fromCreditDtoList(List<CreditDto> dtos) {
        final List<CreditInfo> credits = new ArrayList<>(dtos.size());
        for (CreditDto dto : dtos) {
            final ProductIdentifier identifier = new ProductIdentifier(dto.getIdentifier().getType(),
                    dto.getIdentifier().getService(), String.valueOf(dto.getIdentifier().getId()));
            credits.add(new CreditInfo(identifier, dto.getName(), dto.getDescription(), dto.getCredit()));
        }
        return credits;
    }

    public ProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCreditText() {
        return creditText;
    }
}
