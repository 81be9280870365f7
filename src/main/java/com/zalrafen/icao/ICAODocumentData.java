/*
 * Aggregates an ICAO document's data groups in one mutable object, with a nested holder per group:
 * DG1, DG2, DG3, DG7, DG11 and DG12. Each holder is a plain bean with getters and setters, and
 * none of them validates or copies. The outer fields are final and built with the object, so every
 * group can always be reached; the values inside start null, except DG3's finger list, which
 * starts empty. Values are set in place, so a reference kept from an early callback also shows
 * groups filled in later.
 */
package com.zalrafen.icao;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The data groups read from an ICAO document. BiometricsManager fills them as each data group's
 * reply arrives and hands this object to the read listener.
 */
public class ICAODocumentData {

    /**
     * Final and created up front, so a listener never meets a null group; an unread group just has
     * null contents.
     */
    public final DataGroup1 DG1 = new DataGroup1();
    public final DataGroup2 DG2 = new DataGroup2();
    public final DataGroup3 DG3 = new DataGroup3();
    public final DataGroup7 DG7 = new DataGroup7();
    public final DataGroup11 DG11 = new DataGroup11();
    public final DataGroup12 DG12 = new DataGroup12();

    /**
     * DG1: the document's machine readable zone fields.
     */
    public static class DataGroup1 {

        /**
         * All fields are kept as strings exactly as set; none is parsed or checked against the
         * others.
         */
        private String documentNumber;
        private String dateOfBirth;
        /**
         * Dates stay unparsed strings, so comparing or formatting them is left to the caller.
         */
        private String dateOfExpiry;
        private String documentCode;
        private String primaryIdentifier;
        private String secondaryIdentifier;
        private String issuingState;
        private String nationality;
        /**
         * Gender is a free string here, not the FaceEngine Gender enum used for face analysis.
         */
        private String gender;
        private String optionalDataOne;
        private String optionalDataTwo;

        public String getDocumentNumber() {
            return documentNumber;
        }

        public void setDocumentNumber(String documentNumber) {
            this.documentNumber = documentNumber;
        }

        public String getDateOfBirth() {
            return dateOfBirth;
        }

        public void setDateOfBirth(String dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
        }

        public String getDateOfExpiry() {
            return dateOfExpiry;
        }

        public void setDateOfExpiry(String dateOfExpiry) {
            this.dateOfExpiry = dateOfExpiry;
        }

        public String getDocumentCode() {
            return documentCode;
        }

        public void setDocumentCode(String documentCode) {
            this.documentCode = documentCode;
        }

        public String getPrimaryIdentifier() {
            return primaryIdentifier;
        }

        public void setPrimaryIdentifier(String primaryIdentifier) {
            this.primaryIdentifier = primaryIdentifier;
        }

        public String getSecondaryIdentifier() {
            return secondaryIdentifier;
        }

        public void setSecondaryIdentifier(String secondaryIdentifier) {
            this.secondaryIdentifier = secondaryIdentifier;
        }

        public String getIssuingState() {
            return issuingState;
        }

        public void setIssuingState(String issuingState) {
            this.issuingState = issuingState;
        }

        public String getNationality() {
            return nationality;
        }

        public void setNationality(String nationality) {
            this.nationality = nationality;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getOptionalDataOne() {
            return optionalDataOne;
        }

        public void setOptionalDataOne(String optionalDataOne) {
            this.optionalDataOne = optionalDataOne;
        }

        public String getOptionalDataTwo() {
            return optionalDataTwo;
        }

        public void setOptionalDataTwo(String optionalDataTwo) {
            this.optionalDataTwo = optionalDataTwo;
        }
    }

    /**
     * DG2: the holder's face image.
     */
    public static class DataGroup2 {

        /**
         * Holds a decoded Bitmap, while DG12 keeps its images as raw byte arrays.
         */
        private Bitmap faceImage;

        public Bitmap getFaceImage() {
            return faceImage;
        }

        public void setFaceImage(Bitmap faceImage) {
            this.faceImage = faceImage;
        }
    }

    /**
     * DG3: the holder's finger images, one FingerInfo a finger.
     */
    public static class DataGroup3 {

        /**
         * Final and created empty, so getFingers never returns null; a document without finger
         * data yields an empty list.
         */
        private final ArrayList<FingerInfo> fingers = new ArrayList<>();

        /**
         * Returns the live list rather than a copy, so changes made by the caller alter this
         * group.
         */
        public ArrayList<FingerInfo> getFingers() {
            return fingers;
        }

        /**
         * Appends in call order; null entries and duplicates are accepted.
         */
        public void addFinger(FingerInfo finger) {
            fingers.add(finger);
        }
    }

    /**
     * DG7: the holder's signature image.
     */
    public static class DataGroup7 {

        /**
         * Null until set; the signature is kept as a Bitmap, like DG2's face.
         */
        private Bitmap signature;

        public Bitmap getSignature() {
            return signature;
        }

        public void setSignature(Bitmap signature) {
            this.signature = signature;
        }
    }

    /**
     * DG11: additional personal details.
     */
    public static class DataGroup11 {

        /**
         * Unlike DG3, the list fields here start null rather than empty, so check for null before
         * iterating.
         */
        private String nameOfHolder;
        private String personalNumber;
        /**
         * Kept separate from DG1's dateOfBirth; the two are not linked, and each holds whatever
         * its setter received.
         */
        private String fullDateOfBirth;
        private String phoneNumber;
        private String profession;
        private String title;
        private String personalSummary;
        private String custodyInformation;
        /**
         * The setters store the caller's list itself, so later changes to that list show through
         * the getter.
         */
        private ArrayList<String> otherNames;
        private ArrayList<String> placeOfBirth;
        private ArrayList<String> permanentAddress;
        private ArrayList<String> otherValidTDNumbers;
        /**
         * Kept as raw bytes as set, with no decoding.
         */
        private byte[] proofOfCitizenship;

        public String getNameOfHolder() {
            return nameOfHolder;
        }

        public void setNameOfHolder(String nameOfHolder) {
            this.nameOfHolder = nameOfHolder;
        }

        public String getPersonalNumber() {
            return personalNumber;
        }

        public void setPersonalNumber(String personalNumber) {
            this.personalNumber = personalNumber;
        }

        public String getFullDateOfBirth() {
            return fullDateOfBirth;
        }

        public void setFullDateOfBirth(String fullDateOfBirth) {
            this.fullDateOfBirth = fullDateOfBirth;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getProfession() {
            return profession;
        }

        public void setProfession(String profession) {
            this.profession = profession;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPersonalSummary() {
            return personalSummary;
        }

        public void setPersonalSummary(String personalSummary) {
            this.personalSummary = personalSummary;
        }

        public String getCustodyInformation() {
            return custodyInformation;
        }

        public void setCustodyInformation(String custodyInformation) {
            this.custodyInformation = custodyInformation;
        }

        public ArrayList<String> getOtherNames() {
            return otherNames;
        }

        /**
         * Replaces the whole list reference; passing null clears it.
         */
        public void setOtherNames(ArrayList<String> otherNames) {
            this.otherNames = otherNames;
        }

        public ArrayList<String> getPlaceOfBirth() {
            return placeOfBirth;
        }

        public void setPlaceOfBirth(ArrayList<String> placeOfBirth) {
            this.placeOfBirth = placeOfBirth;
        }

        public ArrayList<String> getPermanentAddress() {
            return permanentAddress;
        }

        public void setPermanentAddress(ArrayList<String> permanentAddress) {
            this.permanentAddress = permanentAddress;
        }

        public ArrayList<String> getOtherValidTDNumbers() {
            return otherValidTDNumbers;
        }

        public void setOtherValidTDNumbers(ArrayList<String> otherValidTDNumbers) {
            this.otherValidTDNumbers = otherValidTDNumbers;
        }

        public byte[] getProofOfCitizenship() {
            return proofOfCitizenship;
        }

        public void setProofOfCitizenship(byte[] proofOfCitizenship) {
            this.proofOfCitizenship = proofOfCitizenship;
        }
    }

    /**
     * DG12: additional document details.
     */
    public static class DataGroup12 {

        /**
         * Like DG1, dates and times stay as the strings that were set.
         */
        private String dateOfIssue;
        private String dateTimeOfPersonalization;
        private String issuingAuthority;
        private String endorsementObservations;
        private String taxOrExitRequirements;
        private String personalizationSystemSerialNumber;
        /**
         * Null until set, like the lists in DG11.
         */
        private ArrayList<String> nameOfOtherPersons;
        /**
         * Both document images are raw byte arrays, not Bitmaps, so callers decode them
         * themselves, for instance with BitmapFactory.
         */
        private byte[] imageOfFront;
        private byte[] imageOfRear;

        public String getDateOfIssue() {
            return dateOfIssue;
        }

        public void setDateOfIssue(String dateOfIssue) {
            this.dateOfIssue = dateOfIssue;
        }

        public String getDateTimeOfPersonalization() {
            return dateTimeOfPersonalization;
        }

        public void setDateTimeOfPersonalization(String dateTimeOfPersonalization) {
            this.dateTimeOfPersonalization = dateTimeOfPersonalization;
        }

        public String getIssuingAuthority() {
            return issuingAuthority;
        }

        public void setIssuingAuthority(String issuingAuthority) {
            this.issuingAuthority = issuingAuthority;
        }

        public String getEndorsementObservations() {
            return endorsementObservations;
        }

        public void setEndorsementObservations(String endorsementObservations) {
            this.endorsementObservations = endorsementObservations;
        }

        public String getTaxOrExitRequirements() {
            return taxOrExitRequirements;
        }

        public void setTaxOrExitRequirements(String taxOrExitRequirements) {
            this.taxOrExitRequirements = taxOrExitRequirements;
        }

        public String getPersonalizationSystemSerialNumber() {
            return personalizationSystemSerialNumber;
        }

        public void setPersonalizationSystemSerialNumber(String personalizationSystemSerialNumber) {
            this.personalizationSystemSerialNumber = personalizationSystemSerialNumber;
        }

        public ArrayList<String> getNameOfOtherPersons() {
            return nameOfOtherPersons;
        }

        public void setNameOfOtherPersons(ArrayList<String> nameOfOtherPersons) {
            this.nameOfOtherPersons = nameOfOtherPersons;
        }

        public byte[] getImageOfFront() {
            return imageOfFront;
        }

        /**
         * Stores the array as given, so later writes to it by the caller change what the getter
         * returns.
         */
        public void setImageOfFront(byte[] imageOfFront) {
            this.imageOfFront = imageOfFront;
        }

        public byte[] getImageOfRear() {
            return imageOfRear;
        }

        public void setImageOfRear(byte[] imageOfRear) {
            this.imageOfRear = imageOfRear;
        }
    }
}
